/*
 * Stand-in for sqlcipher's native library (libsqlcipher.so), which ChipDnaMobileManager.unlock loads
 * with System.loadLibrary("sqlcipher") before it opens the database. The Java stand-in in
 * stubs/src/net/zetetic/database hands the database work on to android.database.sqlite, so this
 * library only has to load: it holds nothing. The build compiles it with gcc into target/native,
 * which the test JVM's java.library.path names.
 */
