/*
 * Stand-in for the SQLCipher library's database (its native library does not load on the build's
 * JVM): the members the project calls, handed on to android.database.sqlite.SQLiteDatabase, which
 * Robolectric runs. The file is not encrypted; as SQLCipher does, it refuses a key other than the one
 * the file was made with (the stand-in keeps the key's digest in the file).
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        if (password != null) {
            database.checkKey(password);
        }
        if (hook != null) {
            SQLiteConnection connection = new SQLiteConnection(database.db);
            // Both hooks run one after the other, after the key check, unlike SQLCipher, which
            // calls preKey before the key is applied and postKey after it.
            hook.preKey(connection);
            hook.postKey(connection);
        }
        return database;
    }

    private void checkKey(String password) {
        String digest;
        try {
            digest = new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256")
                    .digest(password.getBytes(java.nio.charset.StandardCharsets.UTF_8))).toString(16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The digest lives in an ordinary table in the database's own schema, so the app's queries
        // can see it, unlike SQLCipher, which keeps no record of the key in the database.
        db.execSQL("CREATE TABLE IF NOT EXISTS stand_in_key (digest TEXT)");
        try (Cursor keys = db.rawQuery("SELECT digest FROM stand_in_key", null)) {
            if (!keys.moveToFirst()) {
                db.execSQL("INSERT INTO stand_in_key (digest) VALUES (?)", new Object[] {digest});
            } else if (!digest.equals(keys.getString(0))) {
                db.close();
                throw new android.database.sqlite.SQLiteException("file is not a database");
            }
        }
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, null);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    /** Runs a statement that may return rows (SQLCipher's rawExecSQL). */
    public void rawExecSQL(String sql) {
        new SQLiteConnection(db).executeRaw(sql, null, null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.replaceOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
