/*
 * Keeps the app's encrypted SQLite store, using SQLCipher, and every typed read and write made
 * against it. Legacy files are first migrated into an SQLCipher 4 file under the app files
 * directory. Opening that file creates or upgrades the schema to version 22, inside a transaction.
 * Callers must call initialise once, before getInstance, and most instance methods then share the
 * single connection that the constructor opened. Name/value tables are read and written through
 * small helpers that build one REPLACE or SELECT. The offline queue is joined to the transaction
 * register through register_id for lookups and through user_reference for totals. Firmware update
 * requests are stored one row per device.
 */
package com.tellalix.chipdnamobile;

import libcore.io.Base64_2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDoneException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import net.zetetic.database.DatabaseUtils;
import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import timber.log.Timber;

/**
 * Extends SQLiteOpenHelper but overrides getWritableDatabase, so opening, keying with the password
 * and version handling all follow this class's own path rather than the base helper's. Instance
 * methods without a database parameter work on the connection held in the database field. The
 * overloads that take a SQLiteDatabase exist so that upgrade code can run against the connection
 * being upgraded, inside its transaction.
 */
class ChipDnaDatabase extends SQLiteOpenHelper {
    private static final String databaseName = "ChipDnaMobile.db";
    private static final String databaseDirectory = "NMI" + File.separator + "ChipDNA";
    /**
     * Schema version written to the file's user_version. getWritableDatabase compares the stored
     * value with this one, and onUpgrade gates each step on the old version, so raising this
     * number needs a matching guarded step at the end of onUpgrade, and the same schema added to
     * onCreate.
     */
    private static final int databaseVersion = 22;

    // Old databases
    private static final String legacyPropertiesDbName = "ChipDnaMobileProperties.db";
    /**
     * Name of the legacy encrypted file. The first migration stage exports into it, and the second
     * stage reads it and then deletes it. deleteCurrentDatabase and deleteAllDatabases also remove
     * it.
     */
    private static final String legacyCardEaseDbName = "CardEaseMobilePropertiesE.db";
    /**
     * This name is never opened here; it only appears in deletions, after the first migration
     * stage and in deleteAllDatabases.
     */
    private static final String legacyTmsDbName = "TmsUpdateProperty.db";

    static final String lastTransactionDetailsName = "last_transaction_details";
    static final String lastRefundDetailsName = "last_refund_details";

    // Tables
    class TableNames {
        static final String propertiesTable = "properties";
        static final String transactionDataTable ="transaction_data";
        static final String transactionDetailsTable ="transaction_details";
        /**
         * Kept private. Most file queries in this class write the literal table name instead, and
         * only getFilename and readFile use this constant.
         */
        private static final String filesTable ="files";
        static final String tmsPropertiesTable ="tms_properties";
        private static final String offlineRecordsTable ="offline_records";
        private static final String deviceEventRecordsTable ="device_event_records";
        private static final String offlineQueueTable ="offline_queue";
        private static final String transactionRegisterTable ="transaction_register";
        static final String firmwarePropertiesTable = "firmware_properties";
    }

    // Shared by the tms_properties and properties tables
    private static final String nameColumn = "name";
    private static final String valueColumn = "value";

    // files
    private static final String identifierColumn = "identifier";
    /**
     * Columns of the files table. identifier is its primary key, so a REPLACE with an existing
     * identifier overwrites that row even when the category or PIN pad type differ. The category
     * and type columns only narrow the reads and the deletes.
     */
    private static final String versionColumn = "version";
    private static final String dataColumn = "data";
    private static final String filenameColumn = "filename";
    private static final String fileCategoryColumn = "fileCategory";
    private static final String pinpadTypeColumn = "pinpadType";

    /**
     * Columns of the legacy offline_records table, used only by the upgrade code.
     * readDeviceEventRecords reuses the subset that device_event_records shares, since both tables
     * name those columns the same way.
     */
    private class OfflineRecordColumns {
        static private final String guidColumn = "guid";
        static private final String dateAndTimeColumn = "date_and_time";
        static private final String lastRetryDateAndTimeColumn = "last_retry_date_and_time";
        static private final String serverUrlColumn = "server_url";
        static private final String serverTimeoutColumn = "server_timeout";
        static private final String requestXmlColumn = "request_xml";
        static private final String amountColumn = "amount";
        static private final String gratuityColumn = "gratuity";
        static private final String referenceColumn = "reference";
        static private final String typeColumn = "type";
        static private final String stateColumn = "state";
        static private final String errorCodesColumn = "error_codes";
        static private final String liveModeColumn = "live_mode";
        static private final String authTypeColumn = "auth_type";
        static private final String scopeColumn = "scope";
        static private final String linkedCardEaseRefColumn = "linked_card_ease_ref";
    }

    /**
     * Columns of transaction_register. Every column except id is TEXT. closed is written from a
     * boolean and read back as true only when its text is "1". transaction_details and
     * completion_data hold serialized objects encoded as Base64 text.
     */
    private class TransactionRegisterColumns {
        static private final String idColumn = "id";
        static private final String userReferenceColumn = "user_reference";
        static private final String amountColumn = "amount";
        static private final String gratuityColumn = "gratuity";
        static private final String environmentColumn = "environment";
        static private final String currencyColumn = "currency";
        static private final String stateColumn = "state";
        static private final String transactionTypeColumn = "transaction_type";
        static private final String transactionDetailsColumn = "transaction_details";
        static private final String completionDataColumn = "completion_data";
        static private final String resultColumn = "result";
        static private final String closedColumn = "closed";
        static private final String terminalIdColumn = "terminal_id";
        static private final String transactionKeyColumn = "transaction_key";
        static private final String linkedRefundsColumn = "linked_refunds";
        static private final String dateTimeColumn = "date_time";
        private static final String completionStateColumn = "completion_state";
        private static final String completionStateDateTimeColumn = "completion_state_date_time";
    }

    /**
     * Columns of offline_queue. The names are historical: insertOfflineEntry and
     * updateOfflineEntry store the entry's terminal id in server_url and its retry count in
     * server_timeout, and the read methods map them back the same way.
     */
    private class OfflineQueueColumns {
        static private final String idColumn = "id";
        static private final String dateTimeColumn = "date_time";
        static private final String lastRetryColumn = "last_retry";
        static private final String serverUrlColumn = "server_url";
        static private final String serverTimeoutColumn = "server_timeout";
        static private final String requestXmlColumn = "request_xml";
        static private final String stateColumn = "state";
        static private final String errorsColumn = "errors";
        static private final String typeColumn = "type";
        static private final String registerIdColumn = "register_id";
        static private final String userReferenceColumn = "user_reference";
    }

    /**
     * Columns of firmware_properties. device_id is the primary key, so each device has at most one
     * row. The three update flags are stored as the strings "true" and "false", unlike the 1/0
     * convention of the name/value tables.
     */
    private class FirmwareColumns {
        static private final String deviceIdColumn = "device_id";
        static private final String updateAvailableDateColumn = "update_available_date";
        static private final String updateRequiredColumn = "update_required";
        static private final String updateIncompleteColumn = "update_incomplete";
        static private final String updateCompleteColumn = "update_complete";
        static private final String lastAttemptedUpdateTimeColumn = "last_attempted_update_time";
        static private final String lastSuccessfulUpdateTimeColumn = "last_successful_update_time";
        static private final String filesToUpdateColumn = "files_to_update";
        static private final String timeFrameColumn = "time_frame";
    }

    // Opens a migrated legacy database to restore its user version
    static class MigrationHelper extends SQLiteOpenHelper {
        private String password;
        private String path;

        /**
         * All the work happens in the constructor. It opens the given file with the password,
         * stamps the saved user_version onto it, and closes it; the object is never kept. A
         * SQLException is turned into FailedToMigrate, so the caller skips the deletion of the
         * plain files that follows.
         */
        MigrationHelper( String databaseName, String password, int version, Context context ) throws ChipDnaMobileException {
            super(context, databaseName, null, version);
            this.password = password;
            this.path = databaseName;

            try {
                // The fields must be assigned before this call, because the overridden
                // getWritableDatabase reads path and password. The connection is closed right away
                // because the only purpose is to write user_version.
                SQLiteDatabase db = getWritableDatabase();
                db.setVersion(version);
                db.close();
            }
            catch ( SQLException ex ) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
            }
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            // Opens the path directly with the password and no hook, creating the file if needed.
            // This override bypasses the base helper's own open-and-upgrade logic, so the empty
            // onCreate and onUpgrade below are never reached through this path.
            return SQLiteDatabase.openDatabase( path, password, null, SQLiteDatabase.CREATE_IF_NECESSARY, null );
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Process-wide singleton. It is only read and written inside the synchronized static methods.
     * It stays null until initialise succeeds, is cleared by releaseInstance, and is briefly
     * replaced inside unlock.
     */
    static private ChipDnaDatabase instance;
    /**
     * The one long-lived connection, opened in the constructor and closed only by releaseInstance.
     * Instance methods without a db parameter all use it, so transactions begun through
     * beginTransaction or by the write methods share it and nest.
     */
    private SQLiteDatabase database;
    /**
     * Kept so that getWritableDatabase can key the file when it opens it. changePassword updates
     * it after a rekey, so a later open uses the new key.
     */
    private String password;
    private Context context;
    /**
     * Hook passed to every open made through getWritableDatabase. Its postKey runs after the key
     * is applied and before any query.
     */
    private SQLiteDatabaseHook memorySecurityHook;

    /**
     * The migration must finish before the constructor runs, because the constructor opens the new
     * path that the migration creates. An exception from either step propagates and leaves
     * instance as it was before the call.
     */
    static synchronized void initialise( String password, Context context ) throws ChipDnaMobileException {

        migrateLegacyDatabase(password, context);

        instance = new ChipDnaDatabase( password, context );
    }

    static synchronized boolean isInitialised() {
        return instance != null;
    }

    /**
     * Two independent stages run in order. Stage one exports the plain legacy properties file into
     * the legacy encrypted file. Stage two moves the legacy encrypted file into the SQLCipher 4
     * file at the new path. Because stage one produces the input of stage two, a device holding
     * only the oldest file goes through both in one call. When neither file exists, nothing is
     * done.
     */
    private static void migrateLegacyDatabase( String password, Context context ) throws ChipDnaMobileException {
        File oldDb = context.getDatabasePath(legacyPropertiesDbName);
        // If an old database exists, migrate it to the new version, copy across all the information
        // that we need to and delete the old one.
        if( oldDb.exists() ) {
            Timber.i("Migrating database");

            // Opened with a null password, so the file is read as a plain, unencrypted SQLite
            // database.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(oldDb.getAbsolutePath(), null, null);

            // The version is read before the export because sqlcipher_export copies the schema and
            // the rows but not user_version. MigrationHelper writes this saved value back
            // afterwards.
            int version = db.getVersion();

            try {
                // ATTACH with KEY opens, or creates, the encrypted target keyed with the password.
                // sqlcipher_export then copies every table of the plain main database into it, and
                // DETACH releases it before the close.
                db.execSQL( "ATTACH DATABASE ? AS encrypted KEY ?;", new Object[]{context.getDatabasePath( legacyCardEaseDbName ).getAbsolutePath(), password} );
                db.rawExecSQL( String.format( "SELECT sqlcipher_export('encrypted')" ) );
                db.rawExecSQL( String.format( "DETACH DATABASE encrypted" ) );
            }
            finally {
                // The close runs even when the export fails. The SQLException then propagates
                // unchanged, because it is a RuntimeException and is not caught here, and the
                // plain files stay in place for the next attempt.
                db.close();
            }

            // SQLCipher won't migrate the user_version
            MigrationHelper helper = new MigrationHelper( context.getDatabasePath( legacyCardEaseDbName ).getAbsolutePath(), password, version, context );

            // Remove the unencrypted database files
            context.deleteDatabase(legacyTmsDbName);
            // The plain files are deleted only after MigrationHelper returned without throwing.
            // Context.deleteDatabase also removes the journal files that belong to each database.
            context.deleteDatabase(legacyPropertiesDbName);
        }

        // If an encrypted database exists, migrate it to the new location in the SQLCipher 4 format
        File oldEncryptedDb = context.getDatabasePath( legacyCardEaseDbName );
        // Stage two runs whenever the legacy encrypted file exists, whether it was produced just
        // now by stage one or left from an earlier install.
        if( oldEncryptedDb.exists() ) {
            File database = new File( context.getFilesDir(), databaseDirectory );
            // mkdirs creates the whole nested directory. A directory that already exists skips the
            // call, so a false result only fails the migration when the directory is still
            // missing.
            if ( !database.exists() && !database.mkdirs() ) {
                Timber.w("Migration failed - Failed to create directory structure");
                throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToMigrate );
            }

            File newEncryptedDb = new File( database, databaseName );

            // A target left by an earlier interrupted attempt is removed first, because
            // migrateToSqlCipher4 requires createNewFile to create a fresh file.
            if ( newEncryptedDb.exists() && !newEncryptedDb.delete() ) {
                Timber.w("Failed to delete database v4 file.");
                throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToMigrate );
            }

            migrateToSqlCipher4( oldEncryptedDb, newEncryptedDb, password );

            // A final check that the export left a file at the target path before the source is
            // deleted.
            if ( !newEncryptedDb.exists() ) {
                Timber.w( "Failed to create ChipDNAMobile database." );
                throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToMigrate );
            }

            // Deleting the source is what stops the next initialise from running stage two again.
            // If the delete fails, the call throws even though the new file is complete; a later
            // run then deletes that file and repeats the export from the source.
            if ( !oldEncryptedDb.delete() ) {
                Timber.w( "Failed to clean up after successful migration." );
                throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToMigrate );
            }
        }
    }

    /**
     * Resolves the current database path as the app files directory, then databaseDirectory, then
     * databaseName. The constructor, getWritableDatabase, isDatabaseAbsent and the delete helpers
     * all go through this method, so they always agree on the location.
     */
    static File getDatabaseFile( Context context ) {
        File database = new File( context.getFilesDir(), databaseDirectory );

        return new File( database, databaseName );
    }

    /**
     * Copies an SQLCipher 3 format file into a new SQLCipher 4 format file using the same
     * password, and keeps the user_version. Every failure ends in FailedToMigrate, and the source
     * connection is closed on every path.
     */
    private static void migrateToSqlCipher4( File sourceFile, File targetFile, String password ) throws ChipDnaMobileException {
        try {
            // The hook runs after the key is set on the source connection. It switches that
            // connection to version 3 compatibility so the older format can be read. The target
            // attached later is not affected by it and is written with the library's default
            // settings.
            SQLiteDatabaseHook dbHook = new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteConnection connection) {}

                @Override
                public void postKey(SQLiteConnection connection) {
                    // Open the source database in SQLCipher 3 compatibility mode
                    connection.executeRaw("PRAGMA cipher_compatibility = 3", null, null);
                }
            };

            // Flags 0 open the file read-write without CREATE_IF_NECESSARY, so a missing source
            // fails here with a SQLException rather than producing an empty file.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(sourceFile.getPath(), password, null, 0, dbHook);

            try {
                // createNewFile returns false when the file already exists, which the caller
                // prevents by deleting any stale target. The connection is closed before each
                // throw because the finally block below is not reached from here.
                if (!targetFile.createNewFile() ) {
                    Timber.w("Failed to create database v4 file.");
                    db.close();
                    throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToMigrate );
                }
            }
            catch( IOException ex ) {
                Timber.w( ex, "Failed to create database v4 file.");
                db.close();
                throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToMigrate );
            }

            try {
                // The empty target is attached keyed with the same password. sqlcipher_export then
                // writes the full schema and rows into it in the new format.
                db.execSQL("ATTACH DATABASE ? AS sqlcipher4 KEY ?;", new Object[]{targetFile.getPath(), password});
                db.rawExecSQL("SELECT sqlcipher_export('sqlcipher4');");
                // user_version is copied by hand, since the export does not carry it. For example,
                // a source at version 15 leaves the target at 15, so the first open afterwards
                // runs onUpgrade from 15.
                db.execSQL(String.format("PRAGMA sqlcipher4.user_version = %d;", db.getVersion()));
                db.rawExecSQL("DETACH DATABASE sqlcipher4;");
            }
            finally {
                db.close();
            }
        }
        catch ( SQLException ex ) {
            Timber.w(ex, "Migration failed to database v4.");
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToMigrate );
        }
    }

    /**
     * The full file path is passed as the helper's name. The fields must be set and the hook built
     * before getWritableDatabase runs, because that method reads password, context and
     * memorySecurityHook.
     */
    private ChipDnaDatabase( String password, Context context ) throws ChipDnaMobileException {
        super(context, getDatabaseFile( context ).getPath(), null, databaseVersion);
        this.password = password;
        this.context = context;

        memorySecurityHook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteConnection connection) {}

            @Override
            public void postKey(SQLiteConnection connection) {
                // Disable secure memory
                connection.execute("PRAGMA cipher_memory_security = OFF", null, null);
            }
        };

        try {
            // Opening here also applies any pending create or upgrade. A SQLException, for example
            // from a wrong key, becomes FailedToOpen, which unlock turns into a false result.
            // Other RuntimeExceptions from the upgrade propagate as they are.
            database = getWritableDatabase();
        }
        catch ( SQLException ex ) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToOpen );
        }
    }

    /**
     * Opens a new connection on every call instead of caching one, and runs the schema logic
     * before returning it. Within this class it is only called from the constructor, whose result
     * is kept in the database field.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabaseFile( context ).getPath(), password, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY, memorySecurityHook);
        int version = db.getVersion();

        // Three cases. A stored version of 0 means a new file, and onCreate builds everything. A
        // lower version runs onUpgrade, for example from 15 to 22. A higher version skips both,
        // but setVersion still rewrites it to 22.
        if(version != databaseVersion) {
            try {
                // The schema change and the version stamp share one transaction. If any step
                // throws, nothing is committed and the old version stays, so the next open tries
                // again from the same point.
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        if (version < databaseVersion) {
                            onUpgrade(db, version, databaseVersion);
                        }
                    }
                    db.setVersion(databaseVersion);
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
            }
            catch ( RuntimeException ex ) {
                // The connection is closed before the exception is rethrown so that a failed open
                // leaves nothing open. The caller sees the original exception.
                db.close();
                throw ex;
            }
        }
        return db;
    }

    /**
     * Throws an unchecked exception instead of returning null, so callers that skip initialise, or
     * call after releaseInstance, fail at once.
     */
    static synchronized ChipDnaDatabase getInstance() {
        if( !isInitialised() ) {
            throw new ChipDnaMobileInitialisationException( "ChipDnaMobile hasn't been initialised" );
        }

        return instance;
    }

    /**
     * Closes the shared connection and clears the singleton. Calling it when nothing is
     * initialised does nothing, and getInstance then throws until initialise or unlock sets a new
     * instance.
     */
    static synchronized void releaseInstance() {
        if (instance != null) {
            instance.database.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Timber.i("Creating database");

        String sql = "CREATE TABLE properties (name TEXT PRIMARY KEY,value TEXT);";
        db.execSQL(sql);

        sql = "CREATE TABLE transaction_data (name TEXT PRIMARY KEY,value TEXT);";
        db.execSQL(sql);

        // Unlike the other name/value tables, its value column is a BLOB. storeObject writes
        // serialized bytes into it and getObject reads them back as a blob.
        sql = "CREATE TABLE transaction_details (name TEXT PRIMARY KEY,value BLOB);";
        db.execSQL(sql);

        sql = "CREATE TABLE files ( identifier TEXT PRIMARY KEY, version TEXT , data BLOB , filename TEXT , fileCategory TEXT , pinpadType TEXT ); ";
        db.execSQL(sql);

        sql = "CREATE TABLE tms_properties (name TEXT PRIMARY KEY,value TEXT);";
        db.execSQL(sql);

        // The legacy offline records table, created with its final layout. The upgrade code reads
        // it when it moves data into the register and the queue.
        sql = "CREATE TABLE offline_records " +
                "(" +
                    "guid INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "date_and_time TEXT," +
                    "last_retry_date_and_time TEXT," +
                    "server_url TEXT," +
                    "server_timeout TEXT," +
                    "request_xml TEXT," +
                    "state TEXT," +
                    "type TEXT," +
                    "auth_type TEXT," +
                    "error_codes TEXT," +
                    "amount TEXT," +
                    "gratuity TEXT," +
                    "reference TEXT," +
                    "live_mode TEXT," +
                    "scope TEXT," +
                    "linked_card_ease_ref TEXT" +
                ");";
        db.execSQL(sql);

        createDeviceEventTable(db);

        createTransactionRegisterTable(db);

        createFirmwareTable(db);

        createOfflineQueueTable(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.i("Upgrading database");

        String sql = "CREATE TABLE IF NOT EXISTS transaction_data (name TEXT PRIMARY KEY,value TEXT);";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS transaction_details (name TEXT PRIMARY KEY,value BLOB);";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS files ( identifier TEXT PRIMARY KEY, version TEXT , data BLOB , filename TEXT , fileCategory TEXT , pinpadType TEXT ); ";
        db.execSQL(sql);

        // Migrate the old 'kernel' property into the files table.
        String kernel = null;
        // Moves a Base64 kernel image kept as a property into a row of the files table, together
        // with the version recorded under lastTmsKernelVersion. This only does work when the
        // kernel property is still present.
        Cursor cursor = db.rawQuery("SELECT value FROM properties WHERE name=?", new String[]{"kernel"});
        if (cursor != null && cursor.moveToFirst()) {
            kernel = cursor.getString(0);
        }
        if (cursor != null) cursor.close();

        if (kernel != null) {

            String version = null;
            cursor = db.rawQuery("SELECT value FROM properties WHERE name=?", new String[]{"lastTmsKernelVersion"});
            if (cursor != null && cursor.moveToFirst()) {
                version = cursor.getString(0);
            }
            if (cursor != null) cursor.close();

            // Convert from string to byte array.
            byte[] data;
            try {
                // On a decode failure the stored kernel is dropped and lastTmsKernelVersion is
                // cleared to an empty string, so nothing will match a stored kernel version
                // afterwards. data is set to null so the insert below is skipped.
                data = Base64_2.decode(kernel, Base64_2.DONT_GUNZIP);
            } catch (IOException e) {
                db.execSQL("REPLACE INTO properties (name,value) VALUES (?,?);", new Object[]{"lastTmsKernelVersion", ""});
                db.delete("properties", nameColumn + "=?", new String[]{"kernel"});
                data = null;
            }

            if (data != null) {
                ContentValues entry = new ContentValues();
                entry.put(identifierColumn, "kernel");
                entry.put(versionColumn,version);
                entry.put(dataColumn, data);
                entry.put(filenameColumn, "f:\\boot");
                entry.put(fileCategoryColumn, ChipDnaMobileProperties.FileCategory.Software.toString());
                entry.put(pinpadTypeColumn, "THYRON");
                // replaceOrThrow throws on failure, which aborts the whole upgrade transaction,
                // and the kernel property stays in place for the next attempt.
                db.replaceOrThrow("files", null, entry);

                // Delete the old kernel property.
                db.delete("properties", nameColumn + "=?", new String[]{"kernel"});
            }
        }

        // Recreate the tms_properties table.
        db.execSQL("DROP TABLE IF EXISTS tms_properties");
        // tms_properties is dropped and recreated on every upgrade, so all of its values are lost.
        // Only the two flags written in the version 10 step are put back, and only for old enough
        // files.
        sql = "CREATE TABLE tms_properties (name TEXT PRIMARY KEY,value TEXT);";
        db.execSQL(sql);

        // Files this old have no offline_records table. It is created with the columns that
        // existed before auth_type, scope and linked_card_ease_ref, and the later steps for 9, 12
        // and below add those.
        if (oldVersion <= 5) {
            sql = "CREATE TABLE offline_records (guid INTEGER PRIMARY KEY AUTOINCREMENT,date_and_time TEXT,last_retry_date_and_time TEXT,server_url TEXT,server_timeout TEXT,request_xml TEXT,state TEXT,type TEXT,error_codes TEXT,amount TEXT,gratuity TEXT,reference TEXT,live_mode TEXT);";
            db.execSQL(sql);
        }

        // Only exactly version 6 needs the column, because a table created by the step for 5 and
        // below already includes gratuity. Existing rows get the value "0".
        if( oldVersion == 6 ) {
            // Version 7 adds a new gratuity column after amount
            sql = "ALTER TABLE offline_records ADD gratuity TEXT AFTER amount;";
            db.execSQL(sql);
            ContentValues values = new ContentValues();
            values.put("gratuity", "0");
            db.update("offline_records", values, null, null);
        }

        // Folds four boolean refund signature properties into one bitmask stored as
        // refundSignatureCheckRequired. This is only done when iccRefundSignatureCheckRequired
        // exists. The other three keys default to false. For example, ICC "1" and contactless ICC
        // "1" give 1 | 4 = 5.
        if (oldVersion <= 7) {
            // Signature check flags
            final int SIGNATURE_CHECK_ON_ICC_TRANSACTION = (1 << 0);
            final int SIGNATURE_CHECK_ON_MAGSTRIPE_TRANSACTION = (1 << 1);
            final int SIGNATURE_CHECK_ON_CONTACTLESS_ICC_TRANSACTION = (1 << 2);
            final int SIGNATURE_CHECK_ON_CONTACTLESS_MAGSTRIPE_TRANSACTION = (1 << 3);
            SignatureFlags signatureFlagsRefund = new SignatureFlags();
            // Migrate to TMS property RefundSignatureCheckRequired
            if (getString(db, TableNames.propertiesTable, "iccRefundSignatureCheckRequired", null) != null) {
                if ( getBoolean(db, TableNames.propertiesTable, "iccRefundSignatureCheckRequired", false) ) {
                    signatureFlagsRefund.flags |= SIGNATURE_CHECK_ON_ICC_TRANSACTION;
                }
                if ( getBoolean(db, TableNames.propertiesTable, "swipeRefundSignatureCheckRequired", false) ) {
                    signatureFlagsRefund.flags |= SIGNATURE_CHECK_ON_MAGSTRIPE_TRANSACTION;
                }
                if ( getBoolean(db, TableNames.propertiesTable, "contactlessIccSignatureCheckRequired", false) ) {
                    signatureFlagsRefund.flags |= SIGNATURE_CHECK_ON_CONTACTLESS_ICC_TRANSACTION;
                }
                if ( getBoolean(db, TableNames.propertiesTable, "contactlessMagstripeSignatureCheckRequired", false) ) {
                    signatureFlagsRefund.flags |= SIGNATURE_CHECK_ON_CONTACTLESS_MAGSTRIPE_TRANSACTION;
                }
                try {
                    // The old keys are deleted only after the mask is stored. If the store fails,
                    // the warning is logged and the old keys stay in place.
                    storeInt(db, TableNames.propertiesTable, "refundSignatureCheckRequired", signatureFlagsRefund.flags);
                    db.delete("properties", nameColumn + "=?", new String[]{"iccRefundSignatureCheckRequired"});
                    db.delete("properties", nameColumn + "=?", new String[]{"swipeRefundSignatureCheckRequired"});
                    db.delete("properties", nameColumn + "=?", new String[]{"contactlessIccSignatureCheckRequired"});
                    db.delete("properties", nameColumn + "=?", new String[]{"contactlessMagstripeSignatureCheckRequired"});
                } catch (ChipDnaMobileException ex) {
                    Timber.w(ex, "Failed to save migrated to TMS property SignatureCheckRequired");
                }
            }
            // The same folding for card entry modes into cardDataInputCapability. It is triggered
            // by the presence of emvEnabled. EMV and magstripe default to on and both contactless
            // modes to off. For example, emvEnabled "1" with nothing else stored gives 1 | 2 = 3.
            final int EMV_CHIP_CARD_ENTRY_MODE = (1 << 0);
            final int MAGSTRIPE_CARD_ENTRY_MODE = (1 << 1);
            final int CONTACTLESS_CHIP_CARD_ENTRY_MODE = (1 << 2);
            final int CONTACTLESS_MAGSTRIPE_CARD_ENTRY_MODE = (1 << 3);

            SignatureFlags signatureFlagsCardData = new SignatureFlags();
            // Migrate to TMS property CardDataInputCapability
            if (getString(db, TableNames.propertiesTable, "emvEnabled", null) != null) {
                if ( getBoolean(db, TableNames.propertiesTable, "emvEnabled", true) ) {
                    signatureFlagsCardData.flags |= EMV_CHIP_CARD_ENTRY_MODE;
                }
                if ( getBoolean(db, TableNames.propertiesTable, "magstripeEnabled", true) ) {
                    signatureFlagsCardData.flags |= MAGSTRIPE_CARD_ENTRY_MODE;
                }
                if ( getBoolean(db, TableNames.propertiesTable, "contactlessEmvEnabled", false) ) {
                    signatureFlagsCardData.flags |= CONTACTLESS_CHIP_CARD_ENTRY_MODE;
                }
                if ( getBoolean(db, TableNames.propertiesTable, "contactlessMagstripeEnabled", false) ) {
                    signatureFlagsCardData.flags |= CONTACTLESS_MAGSTRIPE_CARD_ENTRY_MODE;
                }
                try {
                    storeInt(db, TableNames.propertiesTable, "cardDataInputCapability", signatureFlagsCardData.flags);
                    db.delete("properties", nameColumn + "=?", new String[]{"emvEnabled"});
                    db.delete("properties", nameColumn + "=?", new String[]{"magstripeEnabled"});
                    db.delete("properties", nameColumn + "=?", new String[]{"contactlessEmvEnabled"});
                    db.delete("properties", nameColumn + "=?", new String[]{"contactlessMagstripeEnabled"});
                } catch (ChipDnaMobileException ex) {
                    Timber.w(ex, "Failed to save migrated to TMS property CardDataInputCapability");
                }
            }
        }

        // Adds auth_type and sets it to EMPTY on every existing row, so that later reads can
        // always parse it into an AuthType.
        if( oldVersion <= 9 ) {
            // Version 10 adds a new auth_type column after type
            final String addAuthTypeColumn = "ALTER TABLE offline_records ADD auth_type TEXT AFTER type";
            db.execSQL( addAuthTypeColumn );
            final String updateAuthTypeColumn = "UPDATE offline_records SET auth_type=?";
            db.execSQL( updateAuthTypeColumn, new Object[]{ OfflineTransactionRecord.AuthType.EMPTY.name() } );
            ContentValues values = new ContentValues();
            values.put("auth_type", OfflineTransactionRecord.AuthType.EMPTY.name());
            db.update("offline_records", values, null, null);
        }

        // Removes rkiKeyAvailable and sets two flags in the newly rebuilt tms_properties that ask
        // for a full configuration update.
        if (oldVersion <= 10) {
            db.delete("properties", nameColumn + "=?", new String[]{"rkiKeyAvailable"});
            // Request a full config update.
            db.execSQL("REPLACE INTO tms_properties (name,value) VALUES (?,?);", new Object[]{"requireFullConfigUpdate", true});
            db.execSQL("REPLACE INTO tms_properties (name,value) VALUES (?,?);", new Object[]{"configUpdateRequired", true});
        }

        // Reset the pin pad connection timeout if it is stored as -1.
        if (oldVersion <= 11 && getIntFrom(TableNames.propertiesTable, "pinPadConnectionTimeout", 300, db) == -1) {
            try {
                storeInt(db, TableNames.propertiesTable, "pinPadConnectionTimeout", 300);
            } catch (ChipDnaMobileException ex) {
                Timber.w(ex, "Failed to save migrated to TMS property PinPadConnectionTimeout");
            }
        }

        // Adds scope, marks all existing rows PUBLIC, then adds linked_card_ease_ref. After that,
        // the single-letter codes stored in state and auth_type are rewritten to enum names,
        // following the mapping in the update calls.
        if( oldVersion <= 12 ) {
            // Version 13 adds scope and linked_card_ease_ref columns
            final String addScopeColumn = "ALTER TABLE offline_records ADD scope TEXT AFTER live_mode";
            db.execSQL( addScopeColumn );

            ContentValues values = new ContentValues();
            values.put( OfflineRecordColumns.scopeColumn, OfflineTransactionRecord.Scope.PUBLIC.name() );
            db.update( TableNames.offlineRecordsTable, values, null, null );
            values.clear();

            final String addLinkedCardEaseRef = "ALTER TABLE offline_records ADD linked_card_ease_ref TEXT AFTER scope";
            db.execSQL( addLinkedCardEaseRef );

            // values was cleared after the scope update, so each of these updates writes only the
            // state column, and only on rows whose current state equals the given code.
            values.put( OfflineRecordColumns.stateColumn, OfflineRequest.CEMOfflineRequestState.Pending.toString() );
            db.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.stateColumn), new String[]{"a"});
            values.put( OfflineRecordColumns.stateColumn, OfflineRequest.CEMOfflineRequestState.Failed.toString() );
            db.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.stateColumn), new String[]{"b"});
            values.clear();

            // The auth_type put replaces the previous value under the same key in values, so each
            // update writes one target name to the rows that hold one letter.
            values.put( OfflineRecordColumns.authTypeColumn, OfflineTransactionRecord.AuthType.EMPTY.name() );
            db.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.authTypeColumn), new String[]{"a"});
            values.put( OfflineRecordColumns.authTypeColumn, OfflineTransactionRecord.AuthType.OFFLINE.name() );
            db.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.authTypeColumn), new String[]{"b"});
            values.put( OfflineRecordColumns.authTypeColumn, OfflineTransactionRecord.AuthType.VOICE_REFERRAL.name() );
            db.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.authTypeColumn), new String[]{"c"});
            values.put( OfflineRecordColumns.authTypeColumn, OfflineTransactionRecord.AuthType.DEFERRED_AUTH.name() );
            db.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.authTypeColumn), new String[]{"d"});
            values.clear();
        }

        // Versions 13 and below have no device_event_records table yet. onCreate makes it for new
        // files.
        if( oldVersion <= 13 ) {
            createDeviceEventTable(db);
        }

        // Files at 13 or 14 already had scope, but rows written without it are filled with PUBLIC.
        // Every file at 14 or below then drops confirmed records. Only files at exactly 14 get the
        // reset of retryable failures.
        if (oldVersion <= 14) {
            if (oldVersion > 12) {
                // Populate the scope column of records where it is null
                ContentValues values = new ContentValues();
                values.put(OfflineRecordColumns.scopeColumn, OfflineTransactionRecord.Scope.PUBLIC.name());
                db.update(TableNames.offlineRecordsTable, values, String.format("%s IS NULL", OfflineRecordColumns.scopeColumn), new String[]{});
            }
            // Remove already confirmed records
            removeConfirmedRecords(db);

            if (oldVersion == 14) {
                // Resetting retryable records if they failed in the first 30 days since creation
                resetRetryableRecords(db);
            }
        }

        // The order matters here. Error codes are converted first, so migrateTransactionData reads
        // them in their converted form. The register and queue tables must exist before
        // migrateTransactionData inserts into them. The terminal settings step runs last and only
        // touches properties.
        if (oldVersion <= 15) {
            convertErrorCodes(db);
            createTransactionRegisterTable(db);
            createOfflineQueueTable(db);
            migrateTransactionData(db);
            migrateTerminalSettings(db);
        }

        // firmware_properties arrived in version 22. Older files get it here, and new files get it
        // from onCreate.
        if(oldVersion<=21){
            createFirmwareTable(db);
        }
    }

    private void migrateTerminalSettings(SQLiteDatabase db) {
        // Chooses the live or the test set of terminal credentials from liveMode, which defaults
        // to true, and copies that set into unprefixed keys. Values that are not stored become
        // empty strings. The prefixed keys are not deleted.
        boolean liveMode = getBoolean(db, TableNames.propertiesTable, "liveMode", true);
        String cardEaseId;
        String transactionKey;
        String webMisUsername;
        String webMisPassword;
        if (liveMode) {
            cardEaseId = getString(db, TableNames.propertiesTable, "liveCardEaseTerminalId", "");
            transactionKey = getString(db, TableNames.propertiesTable, "liveTransactionKey", "");
            webMisUsername = getString(db, TableNames.propertiesTable, "liveWebMISUsername", "");
            webMisPassword = getString(db, TableNames.propertiesTable, "liveWebMISPassword", "");
        }
        else {
            cardEaseId = getString(db, TableNames.propertiesTable, "testCardEaseTerminalId", "");
            transactionKey = getString(db, TableNames.propertiesTable, "testTransactionKey", "");
            webMisUsername = getString(db, TableNames.propertiesTable, "testWebMISUsername", "");
            webMisPassword = getString(db, TableNames.propertiesTable, "testWebMISPassword", "");
        }

        try {
            // This transaction nests inside the upgrade transaction. If a store fails, it ends
            // without success, and under the library's nesting rule the whole upgrade then rolls
            // back when the outer transaction ends.
            db.beginTransaction();
            storeString(db, TableNames.propertiesTable, "cardEaseTerminalId", cardEaseId);
            storeString(db, TableNames.propertiesTable, "transactionKey", transactionKey);
            storeString(db, TableNames.propertiesTable, "webMISUsername", webMisUsername);
            storeString(db, TableNames.propertiesTable, "webMISPassword", webMisPassword);
            db.setTransactionSuccessful();
        }
        catch (ChipDnaMobileException ex) {
            ex.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Puts failed PUBLIC records back to Pending when their only error is 5107. A record is left
     * alone when its last retry came more than 30 days, which is 2,592,000 seconds, after it was
     * created.
     */
    private void resetRetryableRecords(SQLiteDatabase db) {
        String selection = String.format("%s=? AND %s=?", OfflineRecordColumns.stateColumn, OfflineRecordColumns.scopeColumn);
        String[] stateArgs = {OfflineRequest.CEMOfflineRequestState.Failed.toString(), OfflineTransactionRecord.Scope.PUBLIC.name()};
        String[] columns = {OfflineRecordColumns.guidColumn, OfflineRecordColumns.lastRetryDateAndTimeColumn, OfflineRecordColumns.dateAndTimeColumn, OfflineRecordColumns.errorCodesColumn};
        Cursor cursor = db.query(TableNames.offlineRecordsTable, columns, selection, stateArgs, null, null, null);
        ArrayList<Integer> guidsToReset = new ArrayList<Integer>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String lastRetryDateTime = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateAndTimeColumn));
                if (lastRetryDateTime != null && lastRetryDateTime.length() > 0) {
                    try {
                        // Both timestamps are parsed in UTC with the same pattern. A record with
                        // no last retry, or one that fails to parse, skips the age check and goes
                        // on to the error test.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date lastRetryDate = dateFormat.parse(lastRetryDateTime);
                        Date originalDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn)));
                        long diff = lastRetryDate.getTime() - originalDate.getTime();
                        diff = diff / 1000;
                        // Example: a last retry 31 days after creation gives 2,678,400 seconds,
                        // which is more than the limit, so continue moves on to the next row
                        // through the loop's moveToNext condition.
                        if (diff > 3600 * 24 * 30) {
                            continue;
                        }
                    }
                    catch (ParseException e) {
                    }
                }

                String errorCodesString = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
                List<Integer> errorCodes = new ArrayList<Integer>();
                // The codes are stored comma separated, possibly with a trailing comma, so empty
                // pieces are skipped. For example, "5107," gives [5107], which qualifies, while
                // "5107,5029" gives two codes and does not.
                for(String s : errorCodesString.split(",")) {
                    if (s.length() > 0) {
                        errorCodes.add(Integer.parseInt(s));
                    }
                }

                if (errorCodes.size() == 1 && errorCodes.get(0) == 5107) {
                    guidsToReset.add(cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn)));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The updates are applied after the cursor is closed, so rows are never changed while they
        // are being iterated. Each reset also clears error_codes to NULL.
        if (!guidsToReset.isEmpty()) {
            for(int guid : guidsToReset) {
                ContentValues values = new ContentValues();
                values.put(OfflineRecordColumns.stateColumn, OfflineRequest.CEMOfflineRequestState.Pending.name());
                values.putNull(OfflineRecordColumns.errorCodesColumn);
                db.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.guidColumn), new String[]{String.valueOf(guid)});
            }
        }
    }

    /**
     * Deletes SaleConf and RefundConf records whose error text contains "5029". The test is a
     * substring match on the raw stored text, and rows with NULL error codes are kept.
     */
    private void removeConfirmedRecords(SQLiteDatabase db) {
        String selection = String.format("%s=? OR %s=?", OfflineRecordColumns.typeColumn, OfflineRecordColumns.typeColumn);
        String[] stateArgs = {"SaleConf", "RefundConf"};
        String[] columns = {OfflineRecordColumns.guidColumn, OfflineRecordColumns.errorCodesColumn};

        Cursor cursor = db.query(TableNames.offlineRecordsTable, columns, selection, stateArgs, null, null, null);
        ArrayList<Integer> guidsToDelete = new ArrayList<Integer>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String errorCodesString = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
                if (errorCodesString != null) {
                    if (errorCodesString.contains( "5029" )) {
                        guidsToDelete.add(cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn)));
                    }
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        if (!guidsToDelete.isEmpty()) {
            for(int guid : guidsToDelete) {
                try {
                    deleteOfflineRecord(guid, db);
                } catch (ChipDnaMobileException e) {
                    Timber.w(e, "Failed to remove already confirmed record");
                }
            }
        }
    }

    /**
     * Deletes by guid on the given connection, so the upgrade code can pass the connection it is
     * upgrading. The deletes in removeConfirmedRecords go through here one guid at a time.
     */
    void deleteOfflineRecord(int guid, SQLiteDatabase db) throws ChipDnaMobileException {
        long result = db.delete(TableNames.offlineRecordsTable, OfflineRecordColumns.guidColumn + "=?", new String[]{guid+""});
        if(result==-1) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
    }

    // Moves the old offline and device event records into the transaction register and offline queue
    private void migrateTransactionData(SQLiteDatabase db) {
        // Legacy offline records are moved before device events, and each group is only processed
        // when it is non-empty. A ChipDnaMobileException from the reads or from
        // migrateOfflineTransactions is logged and not rethrown. Runtime exceptions, such as an
        // unparseable row, still abort the upgrade.
        try {
            List<OfflineTransactionRecord> list = readOfflineRecords(db);
            if (!list.isEmpty()) {
                migrateOfflineTransactions(db, list);
            }
            List<TransactionResult> transactionResults = readDeviceEventRecords(db);
            if (!transactionResults.isEmpty()) {
                migrateDeviceEvents(db, transactionResults);
            }
        }
        catch (ChipDnaMobileException e) {
            Timber.w(e, "Failed data migration To TransactionRegister/TransactionQeueu");
        }
    }

    private void migrateOfflineTransactions(SQLiteDatabase db, List<OfflineTransactionRecord> list) throws ChipDnaMobileException {
        try {
            long transactionRegisterId;
            // recordIndex only advances for records that get a register row. Together with the
            // millisecond clock it keeps the user references made in one batch distinct, even when
            // several records share the same reference and clock value.
            int recordIndex = 0;
            db.beginTransaction();

            for (OfflineTransactionRecord offlineRecord : list) {
                String userReference = null;
                // Both values are reset for each record, so a RecoveryVoid record never inherits
                // the user reference or register id of the record before it.
                transactionRegisterId = 0;
                // First convert old offline record to Transaction Register record.
                //
                // NOTE: Recovery void records are not converted into transactions, only given their own offline queue record.
                // We will skip creating a transaction in the TransactionRegister for this type of record.
                if (offlineRecord.getRequestType() != CCInternalOfflineRequestType.RecoveryVoid) {

                    ContentValues contentValues = new ContentValues();

                    // For example, reference "R1", a clock of 1234 ms and record index 0 give
                    // "R1_ChipDnaMobileMigration_1234_0", while a null or blank reference gives
                    // "ChipDnaMobileMigration_1234_0". A non-blank reference is kept untrimmed. The
                    // same value goes into the queue row so that the two rows can be joined.
                    userReference = String.format("%sChipDnaMobileMigration_%d_%d",
                            (offlineRecord.getReference() != null && offlineRecord.getReference().trim().length() > 0) ? offlineRecord.getReference()+"_" : "",
                            new Date().getTime(),
                            recordIndex++
                    );
                    contentValues.put(TransactionRegisterColumns.userReferenceColumn, userReference);
                    contentValues.put(TransactionRegisterColumns.amountColumn, offlineRecord.getAmount());
                    contentValues.put(TransactionRegisterColumns.gratuityColumn, offlineRecord.getGratuity());
                    contentValues.put( TransactionRegisterColumns.environmentColumn, offlineRecord.isLiveMode() ? "LIVE" : "STAGING" );
                    contentValues.put(TransactionRegisterColumns.dateTimeColumn, offlineRecord.getDateTime());
                    // Only the six sale and refund request types set transaction_type. A type
                    // outside both groups leaves the column NULL.
                    switch (offlineRecord.getRequestType()) {
                        case Sale:
                        case SaleConf:
                        case SaleVoid:
                            contentValues.put(TransactionRegisterColumns.transactionTypeColumn, String.valueOf(TransactionRegisterEntry.TransactionType.Sale));
                            break;
                        case Refund:
                        case RefundConf:
                        case RefundVoid:
                            contentValues.put(TransactionRegisterColumns.transactionTypeColumn, String.valueOf(TransactionRegisterEntry.TransactionType.Refund));
                            break;
                    }

                    // The legacy state is mapped as follows: Pending becomes Confirmed, Failed
                    // becomes Authorised, and any other state becomes Unknown. The result is
                    // always Approved and closed is always false.
                    if (offlineRecord.getState() == OfflineRequest.CEMOfflineRequestState.Pending) {
                        contentValues.put(TransactionRegisterColumns.stateColumn, String.valueOf(TransactionRegisterEntry.TransactionState.Confirmed));
                    } else if (offlineRecord.getState() == OfflineRequest.CEMOfflineRequestState.Failed) {
                        contentValues.put(TransactionRegisterColumns.stateColumn, String.valueOf(TransactionRegisterEntry.TransactionState.Authorised));
                    } else {
                        contentValues.put(TransactionRegisterColumns.stateColumn, String.valueOf(TransactionRegisterEntry.TransactionState.Unknown));
                    }

                    contentValues.put(TransactionRegisterColumns.resultColumn, String.valueOf(TransactionResultEnum.Approved));
                    contentValues.put(TransactionRegisterColumns.closedColumn, false);

                    transactionRegisterId = db.insert(TableNames.transactionRegisterTable, null, contentValues);
                    // Throwing here skips setTransactionSuccessful, so none of the rows inserted
                    // in this batch are committed.
                    if (transactionRegisterId == -1L) {
                        throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
                    }
                }

                // Now convert Old Offline Record into new OfflineQueue Element.
                ContentValues contentValues = new ContentValues();

                contentValues.put(OfflineQueueColumns.dateTimeColumn, offlineRecord.getDateTime() );
                contentValues.put(OfflineQueueColumns.lastRetryColumn, offlineRecord.getLastRetryDateAndTime() );
                contentValues.put(OfflineQueueColumns.serverUrlColumn, offlineRecord.getServerUrl());
                contentValues.put(OfflineQueueColumns.serverTimeoutColumn, offlineRecord.getServerTimeout());
                contentValues.put(OfflineQueueColumns.requestXmlColumn, offlineRecord.getRequestXml());
                contentValues.put(OfflineQueueColumns.stateColumn, String.valueOf(offlineRecord.getState()) );
                contentValues.put(OfflineQueueColumns.errorsColumn, offlineRecord.errorCodesAsString());

                // The queue row carries the same user reference as its register row. The totals
                // and counts queries join the two tables on that column.
                if (userReference != null) {
                    contentValues.put(OfflineQueueColumns.userReferenceColumn, userReference);
                }

                // Non-PUBLIC records always become RecoveryVoid queue rows. For PUBLIC records the
                // auth type is checked before the request type, so a PUBLIC SaleVoid with
                // DEFERRED_AUTH becomes DeferredAuth rather than Void. A plain Sale ends in the
                // final else and becomes Offline.
                if( offlineRecord.getScope() == OfflineTransactionRecord.Scope.PUBLIC ) {
                    if (offlineRecord.getAuthType() == OfflineTransactionRecord.AuthType.DEFERRED_AUTH) {
                        contentValues.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.DeferredAuth));
                    } else if (offlineRecord.getAuthType() == OfflineTransactionRecord.AuthType.VOICE_REFERRAL) {
                        contentValues.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.VoiceReferral));
                    }
                    else if( offlineRecord.getRequestType() == CCInternalOfflineRequestType.SaleConf || offlineRecord.getRequestType() == CCInternalOfflineRequestType.RefundConf ) {
                        contentValues.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.Conf));
                    }
                    else if( offlineRecord.getRequestType() == CCInternalOfflineRequestType.SaleVoid || offlineRecord.getRequestType() == CCInternalOfflineRequestType.RefundVoid ) {
                        contentValues.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.Void));
                    }
                    else if (offlineRecord.getRequestType() == CCInternalOfflineRequestType.Refund) {
                        contentValues.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.Refund));
                    }
                    else {
                        contentValues.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.Offline));
                    }
                }
                else {
                    contentValues.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid));
                }

                // RecoveryVoid records have no register row, so register_id is left NULL.
                // getOfflineEntryByRegisterId and the totals queries exclude that type as well.
                if(offlineRecord.getRequestType() != CCInternalOfflineRequestType.RecoveryVoid) {
                    contentValues.put(OfflineQueueColumns.registerIdColumn, transactionRegisterId);
                }

                long offlineQueueId = db.insert(TableNames.offlineQueueTable, null, contentValues);
                if (offlineQueueId == -1L) {
                    throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
                }
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Every device event becomes a queue row of type DeviceEvent with no register link and no user
     * reference. The return value of insert is not checked, so a failed insert does not stop the
     * batch.
     */
    private void migrateDeviceEvents(SQLiteDatabase db, List<TransactionResult> transactionResults) {
        try {
            db.beginTransaction();
            for(TransactionResult transactionResult : transactionResults){
                ContentValues contentValues = new ContentValues();

                contentValues.put(OfflineQueueColumns.dateTimeColumn, transactionResult.getDateTime() );
                contentValues.put(OfflineQueueColumns.lastRetryColumn, transactionResult.getLastRetryDateTime() );
                contentValues.put(OfflineQueueColumns.serverUrlColumn, transactionResult.serverUrl);
                contentValues.put(OfflineQueueColumns.serverTimeoutColumn, transactionResult.serverTimeout);
                contentValues.put(OfflineQueueColumns.requestXmlColumn, transactionResult.requestXml);
                contentValues.put(OfflineQueueColumns.stateColumn, String.valueOf(transactionResult.getState()) );
                contentValues.put(OfflineQueueColumns.errorsColumn, transactionResult.errorCodesAsString());
                contentValues.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent) );

                db.insert(TableNames.offlineQueueTable, null, contentValues);
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * id is AUTOINCREMENT, so the ids handed back by insertOfflineEntry are never reused after
     * deletes. Because id is the only key, nothing stops two queue rows from pointing at the same
     * register_id.
     */
    private void createOfflineQueueTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE offline_queue " +
                "(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "date_time TEXT," +
                    "last_retry TEXT," +
                    "server_url TEXT," +
                    "server_timeout TEXT," +
                    "request_xml TEXT," +
                    "state TEXT," +
                    "errors TEXT," +
                    "type TEXT," +
                    "register_id INTEGER," +
                    "user_reference TEXT" +
                ");";
        db.execSQL( sql );
    }

    private void createTransactionRegisterTable(SQLiteDatabase db) {
        // Amounts are stored as integer text, and date_time as text that is sorted and compared as
        // a string by the queries below.
        final String sql = "CREATE TABLE transaction_register " +
                "(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "user_reference TEXT," +
                    "amount TEXT," +
                    "gratuity TEXT," +
                    "environment TEXT," +
                    "currency TEXT," +
                    "state TEXT," +
                    "transaction_type TEXT," +
                    "transaction_details TEXT," +
                    "completion_data TEXT," +
                    "result TEXT," +
                    "closed TEXT," +
                    "terminal_id TEXT," +
                    "transaction_key TEXT," +
                    "linked_refunds TEXT," +
                    "date_time TEXT," +
                    "completion_state TEXT," +
                    "completion_state_date_time TEXT" +
                ");";
        db.execSQL( sql );
    }

    private void createFirmwareTable(SQLiteDatabase db){
        // device_id is the primary key, so insertFirmwareRequest fails for a device that already
        // has a row, and the update and delete methods key on it.
        final String sql = "CREATE TABLE firmware_properties " +
                "(" +
                    "device_id TEXT PRIMARY KEY," +
                    "update_available_date TEXT," +
                    "update_required TEXT," +
                    "update_incomplete TEXT," +
                    "update_complete TEXT," +
                    "last_attempted_update_time TEXT," +
                    "last_successful_update_time TEXT," +
                    "files_to_update TEXT," +
                    "time_frame INTEGER" +
                ");";
        db.execSQL( sql );
    }

    /**
     * Rewrites each record's comma-separated numeric codes into the text form that
     * TransactionErrorCode.fromCode returns, keeping a trailing comma after each code. For
     * example, a list of two numeric codes becomes two converted codes, each followed by a comma.
     * Rows with NULL, or with only empty pieces, are left as they are.
     */
    private void convertErrorCodes(SQLiteDatabase db) {
        Cursor cursor = db.query("offline_records", new String[]{"guid", "error_codes"}, null, null, null, null, null);

        HashMap<Integer, ContentValues> cvMap = new HashMap<Integer, ContentValues>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String errorCodesString = cursor.getString(cursor.getColumnIndex("error_codes"));
                if( errorCodesString != null ) {
                    StringBuilder numericCodes = new StringBuilder();
                    for (String s : errorCodesString.split(",")) {
                        if (s.length() > 0) {
                            numericCodes.append(TransactionErrorCode.fromCode(Integer.parseInt(s)));
                            numericCodes.append(",");
                        }
                    }
                    if (numericCodes.length() > 0) {
                        ContentValues values = new ContentValues();
                        values.put("error_codes", numericCodes.toString());
                        cvMap.put(cursor.getInt(cursor.getColumnIndex("guid")), values);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The updates are gathered in the map and applied only after the cursor is closed, one
        // update per guid.
        if( cvMap.size() > 0 ) {
            for( int guid : cvMap.keySet() ) {
                db.update( "offline_records", cvMap.get( guid ), "guid=?", new String[]{ "" + guid } );
            }
        }
    }

    /**
     * Same column layout as the device event subset of offline_records. readDeviceEventRecords
     * reads it with the OfflineRecordColumns names.
     */
    private void createDeviceEventTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE device_event_records " +
                "(" +
                "guid INTEGER PRIMARY KEY AUTOINCREMENT," +
                "date_and_time TEXT," +
                "last_retry_date_and_time TEXT," +
                "server_url TEXT," +
                "server_timeout TEXT," +
                "request_xml TEXT," +
                "error_codes TEXT," +
                "state TEXT" +
                ");";
        db.execSQL(sql);
    }

    /**
     * This checks that password opens the current file by building a throwaway instance. When the
     * file exists, the static instance is always null on return. An instance set up earlier is
     * released first, and a new instance is released in finally. Callers must
     * initialise again afterwards.
     */
    static synchronized boolean unlock( String password, Context context ) {
        if( password == null ) {
            throw new IllegalArgumentException( "Password cannot be null" );
        }

        if( password.length() == 0 ) {
            throw new IllegalArgumentException( "Password cannot be empty" );
        }

        // Nothing to unlock if the database isn't present
        if (isDatabaseAbsent( context )) {
            // With no file present, the password cannot be checked, so the method reports success
            // without touching the current instance.
            return true;
        }

        // The current connection is closed before the test open, so the file is never held by two
        // instances of this class at once.
        releaseInstance();

        try {
            instance = new ChipDnaDatabase(password, context);

            return true;
        }
        catch( ChipDnaMobileException ex ) {
            // The constructor turns a failed keyed open into FailedToOpen, which lands here.
            // Runtime exceptions other than SQLException still escape from unlock.
            return false;
        }
        finally {
            if (instance != null) {
                releaseInstance();
            }
        }
    }

    static boolean isDatabaseAbsent( Context context ) {
        // Only the new location is checked. Legacy files that have not been migrated yet count as
        // absent.
        return !getDatabaseFile( context ).exists();
    }

    boolean changePassword( String password ) {
        if( password == null ) {
            throw new IllegalArgumentException( "Password cannot be null" );
        }

        if( password.length() == 0 ) {
            throw new IllegalArgumentException( "Password cannot be empty" );
        }

        database.rawExecSQL( String.format( "PRAGMA rekey = %s", DatabaseUtils.sqlEscapeString( password ) ) );
        this.password = password;

        return true;
    }

    void storeEmailAddresses( String tableName, Vector<String> emailAddresses ) throws ChipDnaMobileException {
        // The addresses are joined with commas under one fixed key in the given table.
        // getEmailAddresses splits them on commas again, so an entry that contains a comma would
        // come back as two entries.
        storeString(tableName, "receiptCopyToEmailAddresses", joinValues(emailAddresses, ','));
    }

    void storeCurrency( String table, String name, Currency currency ) throws ChipDnaMobileException {
        // Stored as the text that currencyToString builds. A null currency stores NULL, which
        // getCurrency turns back into null.
        storeString(table, name, currencyToString( currency ) );
    }

    void storeVector( String table, String name, Vector<String> value ) throws ChipDnaMobileException {
        // Joined with '|'. For example, the values A and B are stored as "A|B", and a null vector
        // stores NULL.
        storeString(table, name, joinValues(value, '|'));
    }

    void storeString( String table, String name, String value ) throws ChipDnaMobileException {
        storeString( database, table, name, value );
    }

    void storeString( SQLiteDatabase database, String table, String name, String value ) throws ChipDnaMobileException {
        try {
            // The table name is concatenated into the SQL, so it must come from this class's own
            // table names. REPLACE removes any existing row with the same name, which is the
            // primary key, so each name keeps one value.
            database.execSQL("REPLACE INTO " + table + " (name,value) VALUES (?,?);", new Object[]{name, value});
        }
        catch ( SQLException ex ) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
    }

    void storeBoolean( String table, String name, boolean value ) throws ChipDnaMobileException {
        try {
            // The boolean is bound as the integer 1 or 0, and the TEXT column keeps it as "1" or
            // "0". This is the form getBoolean tests for.
            database.execSQL("REPLACE INTO " + table + " (name,value) VALUES (?,?);", new Object[]{name, value});
        }
        catch ( SQLException ex ) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
    }

    void storeInt( String table, String name, int value ) throws ChipDnaMobileException {
        storeInt( database, table, name, value );
    }

    void storeInt( SQLiteDatabase database, String table, String key, int value ) throws ChipDnaMobileException {
        try {
            // The TEXT column keeps the integer as decimal text, for example 300 as "300", which
            // getIntFrom parses back.
            database.execSQL("REPLACE INTO " + table + " (name,value) VALUES (?,?);", new Object[]{key, value});
        }
        catch ( SQLException ex ) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
    }

    void storeLong( String table, String name, long value ) throws ChipDnaMobileException {
        try {
            // Stored as decimal text in the same way as storeInt, and read back by getLong.
            database.execSQL("REPLACE INTO " + table + " (name,value) VALUES (?,?);", new Object[]{name, value} );
        }
        catch ( SQLException ex ) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
    }

    /**
     * Writes or replaces one file blob, keyed by identifier alone because identifier is the
     * primary key. The category and PIN pad type are stored as their toString values, which the
     * read and delete methods match exactly.
     */
    void storeFile( String identifier, ChipDnaMobileProperties.FileCategory fileCategory, byte[] data, String version, String filename, ChipDnaMobileProperties.PINPadType pinpadType ) throws ChipDnaMobileException {
        ContentValues entry = new ContentValues();
        entry.put(identifierColumn,identifier);
        entry.put(versionColumn,version);
        entry.put(dataColumn, data);
        entry.put(filenameColumn, filename);
        entry.put(fileCategoryColumn, fileCategory.toString());
        entry.put(pinpadTypeColumn, pinpadType.toString());

        try {
            database.replaceOrThrow("files", null, entry);
        }
        catch ( SQLException ex ) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
    }

    Vector<String> getEmailAddresses( String tableName, Vector<String> defaultValue ) {
        // The default is joined and then split again, so a missing key returns a new vector equal
        // to the default, or null when the default is null. A stored empty string returns an empty
        // vector.
        return splitValues(getString(tableName, "receiptCopyToEmailAddresses", joinValues(defaultValue, ',')), ',');
    }

    Currency getCurrency( String table, String name, Currency defaultValue ) {
        // The default is formatted and then parsed back, so a missing key returns a new Currency
        // equal to the default rather than the same object.
        return parseCurrency( getString(table, name, currencyToString( defaultValue ) ) );
    }

    boolean getBoolean( String table, String name, boolean defaultValue ) {
        return getBoolean( database, table, name, defaultValue );
    }

    boolean getBoolean( SQLiteDatabase database, String table, String name, boolean defaultValue ) {
        // Only the exact text "1" counts as true. The default goes through the same test as "1" or
        // "0", so a missing key with a default of true gives "1" and therefore true.
        return "1".equals( getString( database, table, name, defaultValue ? "1" : "0" ) );
    }

    String getString( String table, String name, String defaultValue ) {
        return getString( database, table, name, defaultValue );
    }

    String getString( SQLiteDatabase database, String table, String name, String defaultValue ) {
        // Returns the default only when no row has the name. A row whose value is NULL returns
        // null, because Cursor.getString gives null for NULL columns.
        String value = defaultValue;

        Cursor cursor = database.rawQuery("SELECT value FROM " + table + " WHERE name=?", new String[] { name } );
        if (cursor != null && cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return value;
    }

    int getIntFrom( String table, String name, int defaultValue, SQLiteDatabase db ) {
        // A missing key gives the default as text, which parses back to the default. A stored NULL
        // or a non-numeric value makes parseInt throw NumberFormatException, which also falls back
        // to the default.
        String valueString = getString(db, table, name, Integer.toString(defaultValue));

        int value;
        try {
            value = Integer.parseInt(valueString);
        }
        catch ( NumberFormatException ex ) {
            value = defaultValue;
        }
        return value;
    }

    int getInt( String table, String name, int defaultValue ) {
        return getIntFrom(table, name, defaultValue, database);
    }

    long getLong( String table, String name, long defaultValue ) {
        // The same fallback as getIntFrom. A missing key, a NULL or a non-numeric text all give
        // the default.
        String valueString = getString(table, name, String.valueOf(defaultValue) );

        long value;

        try {
            value = Long.parseLong(valueString);
        }
        catch ( NumberFormatException ex ) {
            value = defaultValue;
        }
        return value;
    }

    Vector<String> getVector( String tableName, String columnName, Vector<String> defaultValue ) {
        // Splits on '|'. A stored "A||B" gives A, an empty string and B, while a trailing
        // separator adds no empty last entry.
        return splitValues(getString(tableName, columnName, joinValues(defaultValue, '|')), '|');
    }

    void storeObject( String table, String name, Serializable object ) throws ChipDnaMobileException {
        try {
            // serialize returns null when writing fails, in which case the row's value becomes
            // NULL and getObject later returns null.
            database.execSQL("REPLACE INTO " + table + " (name,value) VALUES (?,?);", new Object[]{name, serialize(object)});
        }
        catch ( SQLException ex ) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
    }

    Object getObject( String table, String name ) {
        return getObject( table, name, database );
    }

    /**
     * Reads the value as a blob and deserializes it. A missing row, a NULL value or bytes that do
     * not deserialize all give null, so callers cannot tell these cases apart.
     */
    Object getObject( String tableName, String key, SQLiteDatabase database ) {
        Object value = null;

        byte[] data = null;

        Cursor cursor = database.rawQuery("SELECT value FROM " + tableName + " WHERE name=?", new String[] { key } );
        if (cursor != null && cursor.moveToFirst()) {
            data = cursor.getBlob(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (data != null) {
            value = deserialize(data);
        }

        return value;
    }

    void deleteFile(String identifier, ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType pinpadType) throws ChipDnaMobileException {
        String whereClause = String.format( "%s=? AND %s=? AND %s=?", identifierColumn, fileCategoryColumn, pinpadTypeColumn );
        String[] whereArgs = new String[] { identifier, category.toString(), pinpadType.toString() };

        // Exactly one row must be removed. A key that matches nothing also throws FailedToWrite.
        int effected = database.delete( "files", whereClause, whereArgs  );
        if ( effected != 1){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
    }


    boolean fileExists(String identifier, ChipDnaMobileProperties.FileCategory fileCategory, ChipDnaMobileProperties.PINPadType pinpadType) {
        // The positional placeholders put the identifier in the COUNT and the first condition,
        // then the PIN pad type, then the category. The arguments follow that same order.
        return DatabaseUtils.longForQuery( database, String.format("SELECT COUNT(%2$s) FROM %1$s WHERE %2$s=? AND %3$s=? AND %4$s=?", "files", identifierColumn, pinpadTypeColumn, fileCategoryColumn), new String[] { identifier, pinpadType.toString(), fileCategory.toString() } ) > 0;
    }

    /**
     * Maps each identifier to its version for one category and PIN pad type. The map is empty when
     * nothing matches.
     */
    HashMap<String,String> getFileVersions( ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType pinpadType ){

        String[] columns = new String[]{ identifierColumn, versionColumn };
        String selection = String.format("%s=? AND %s=?", fileCategoryColumn, pinpadTypeColumn );
        String[] selectionArgs = new String[]{ category.toString(), pinpadType.toString() };
        Cursor cursor = database.query("files", columns, selection, selectionArgs, null, null, null, null);

        HashMap<String,String> identifiersAndVersions = new HashMap<String,String>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String identifier = cursor.getString( cursor.getColumnIndex( identifierColumn ) );
                String version = cursor.getString( cursor.getColumnIndex( versionColumn ));
                identifiersAndVersions.put( identifier, version );
            } while (cursor.moveToNext());
        }
        if( cursor != null ) {
            cursor.close();
        }

        return identifiersAndVersions;
    }

    /**
     * Maps file names to versions. When two rows share a file name, the map keeps whichever of
     * them the cursor returns last.
     */
    HashMap<String,String> getFilenames( ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType pinpadType ){

        String[] columns = new String[]{ filenameColumn, versionColumn };
        String selection = String.format("%s=? AND %s=?", fileCategoryColumn, pinpadTypeColumn );
        String[] selectionArgs = new String[]{ category.toString(), pinpadType.toString() };
        Cursor cursor = database.query("files", columns, selection, selectionArgs, null, null, null, null);

        HashMap<String,String> filenamesAndVersions = new HashMap<String,String>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String filename = cursor.getString( cursor.getColumnIndex( filenameColumn ) );
                String version = cursor.getString( cursor.getColumnIndex( versionColumn ) );
                filenamesAndVersions.put( filename, version );
            } while (cursor.moveToNext());
        }
        if( cursor != null ) {
            cursor.close();
        }

        return filenamesAndVersions;
    }


    /**
     * A null version matches any version. As readFile relies on, the helper throws
     * SQLiteDoneException when no row matches, and here that exception is not caught.
     */
    String getFilename( String identifier, ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType type, String version ) {
        StringBuilder raw = new StringBuilder();
        raw.append( String.format( "SELECT %1$s FROM %2$s WHERE %3$s=? AND  %4$s=? AND %5$s=?", filenameColumn, TableNames.filesTable, identifierColumn, pinpadTypeColumn, fileCategoryColumn) );

        String[] args;
        if( version != null ) {
            raw.append( String.format( " AND %s=?", versionColumn) );
            args = new String[]{ identifier, type.toString(), category.toString(), version };
        }
        else {
            args = new String[]{ identifier, type.toString(), category.toString() };
        }

        return DatabaseUtils.stringForQuery( database, raw.toString(), args );
    }

    /**
     * Returns the whole blob for one file, or null when the file is missing or empty. Because
     * identifier is the primary key, at most one row matches.
     */
    byte[] readFile(String identifier, ChipDnaMobileProperties.FileCategory category, String version, ChipDnaMobileProperties.PINPadType pinpadType ) {

        StringBuilder str = new StringBuilder();
        str.append( String.format( " %s=? AND %s=? AND %s=?", identifierColumn, pinpadTypeColumn, fileCategoryColumn ) );

        String[] args;
        if( version != null ) {
            str.append( String.format( " AND %s=? ", versionColumn ) );
            args = new String[]{ identifier, pinpadType.toString(), category.toString(), version };
        }
        else {
            args = new String[]{ identifier, pinpadType.toString(), category.toString() };
        }

        StringBuilder raw = new StringBuilder();
        raw.append( String.format( "SELECT length(%1$s) FROM %2$s WHERE %3$s", dataColumn, TableNames.filesTable, str.toString() ) );

        BlobAssembler blobAssembler = new BlobAssembler();

        // The blob is fetched in 1,000,000 byte pieces with substr, so that no single cursor row
        // has to hold the whole file.
        final int chunkSize = 1000000;

        long dataSize;
        try {
            // The length is read first to plan the chunks. When no row matches, the helper throws
            // SQLiteDoneException and the method returns null.
            dataSize = DatabaseUtils.longForQuery( database, raw.toString(), args );
        }
        catch( SQLiteDoneException ex ) {
            Timber.w(ex, "File not found: %s", identifier);
            return null;
        }

        // SQLite's substr counts from 1. A length of 0 gives an end of 0, so the loop never runs
        // and the method returns null.
        long start = 1;               // 1st index is 1
        long end = 1;
        if (dataSize > chunkSize) {
            end = chunkSize;
        }
        else {
            end = dataSize;
        }
        // Read the blob in chunks
        while( start <= end ) {

            Cursor cursor = database.query(TableNames.filesTable, new String[]{ "substr(" + dataColumn + ","+ start + "," + chunkSize + ") as data" }, str.toString(), args, null, null, null, null );
            try {
                if( cursor != null && cursor.moveToFirst() ) {
                    byte[] data = cursor.getBlob( cursor.getColumnIndex( "data" ) );
                    blobAssembler.append( data, 0, data.length );
                }
            }
            finally {
                if( cursor != null ) cursor.close();
            }

            // Worked example for 2,500,000 bytes: the first read covers 1 to 1,000,000, the second
            // 1,000,001 to 2,000,000, and the third starts at 2,000,001 and returns the last
            // 500,000 bytes. start then becomes 2,500,001, which is past end, and the loop stops.
            start = end + 1;
            if( ( dataSize - end ) > chunkSize ) {
                end += chunkSize;
            }
            else {
                end = dataSize;
            }
        }

        // An empty result is returned as null, the same as a missing file.
        return blobAssembler.size() > 0 ? blobAssembler.toByteArray() : null;
    }

    private static byte[] serialize(Serializable obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // try-with-resources closes the stream, which flushes it, before toByteArray runs. A null
        // argument is written as a serialized null reference, so it still produces bytes.
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(obj);
        }
        catch( IOException ex ) {
            Timber.w(ex, "Serialize object error");
            return null;
        }

        return bos.toByteArray();
    }

    /**
     * Any failure while reading, including a class that cannot be found, returns null. The stream
     * is closed in every case.
     */
    private static Object deserialize(byte[] object) {
        ByteArrayInputStream bis = new ByteArrayInputStream(object);

        ObjectInputStream in = null;
        Object obj = null;
        try {
            in = new ObjectInputStream(bis);
            obj = in.readObject();
        }
        catch( Exception ex ) {
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
        }

        return obj;
    }

    private static String currencyToString(Currency c) {
        // Produces "numeric,charCode,exponent,symbol". For example, numeric 123, char code ABC,
        // exponent 2 and symbol $ give "123,ABC,2,$". The symbol comes last, so parseCurrency can
        // keep any commas inside it.
        return (c != null) ? new StringBuffer().append(c.getNumericCode()).
                append(',').append(c.getCharCode()).
                append(',').append(c.getExponent()).
                append(',').append(c.getSymbol()).
                toString()
                : null;
    }

    /**
     * A null vector gives null, an empty vector gives "", and the separator goes only between
     * values, so the values A and B give "A,B" with a comma.
     */
    private static String joinValues(Vector<String> ar, char seperator) {
        String s = null;
        if (ar != null) {
            StringBuffer sb = new StringBuffer();
            boolean firstPass = true;
            for (String value : ar) {
                if (firstPass) {
                    firstPass = false;
                } else {
                    sb.append(seperator);
                }
                sb.append(value);
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Cuts the text at each separator. For example, "A|B" gives [A, B], "A|" gives [A], "" gives
     * an empty vector and null gives null.
     */
    private static Vector<String> splitValues(String value, char seperator) {
        Vector<String> ar = null;

        if (value != null) {
            ar = new Vector<String>();
            int i, j = 0;
            i = value.indexOf(seperator);
            while (i != -1) {
                ar.addElement(value.substring(j, i));
                j = i + 1;
                i = value.indexOf(seperator, j);
            }
            if (j < value.length()) {
                ar.addElement(value.substring(j));
            }
        }

        return ar;
    }

    /**
     * Expects the four-field text written by currencyToString. The first three fields are cut at
     * commas and the symbol takes the rest. Text with fewer than three commas makes substring
     * throw, and a non-numeric exponent makes parseInt throw.
     */
    static Currency parseCurrency(String value) {
        Currency currency = null;

        if ((value != null) && (value.length() > 0)) {
            int basePos = 0;
            int nextPos = value.indexOf(',', basePos);
            String numericCode = value.substring(basePos, nextPos);

            basePos = nextPos + 1;
            nextPos = value.indexOf(',', basePos);
            String charCode = value.substring(basePos, nextPos);

            basePos = nextPos + 1;
            nextPos = value.indexOf(',', basePos);
            String exponent = value.substring(basePos, nextPos);

            basePos = nextPos + 1;
            String symbol = value.substring(basePos);

            currency = new Currency(numericCode, symbol, charCode, Integer.parseInt(exponent) );
        }

        return currency;
    }

    /**
     * These wrappers expose the shared connection's transaction, so callers can group several
     * writes together. The write methods' own transactions then nest inside it. Callers must call
     * endTransaction in a finally block.
     */
    void beginTransaction() {
        database.beginTransaction();
    }

    void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    void endTransaction() {
        database.endTransaction();
    }

    static void deleteCurrentDatabase(Context context) {
        // Removes the legacy encrypted file and the current file, but leaves the plain legacy
        // files in place, so the next initialise may migrate them again.
        context.deleteDatabase(legacyCardEaseDbName);
        if (!getDatabaseFile(context).delete()) {
            Timber.w("Failed to delete database");
        }
    }

    static void deleteAllDatabases(Context context) {
        // Removes every known file, including the plain legacy ones. A failed delete of the
        // current file is only logged.
        context.deleteDatabase(legacyPropertiesDbName);
        context.deleteDatabase(legacyCardEaseDbName);
        context.deleteDatabase(legacyTmsDbName);
        if (!getDatabaseFile(context).delete()) {
            Timber.w("Failed to delete database");
        }
    }

    long deleteTransactionsBefore(String dateBefore) throws ChipDnaMobileException {
        try {
            // Parse to ensure that the string is in the correct format
            DateUtil.parseHyphenDate(dateBefore);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
        // date_time is compared as text, so the cut-off only orders correctly when both sides use
        // the same fixed-width format with the most significant field first.
        final String countQuery = String.format("SELECT count(%1$s.%2$s) FROM %1$s WHERE %1$s.%3$s < ? ;",
                TableNames.transactionRegisterTable,
                TransactionRegisterColumns.idColumn,
                TransactionRegisterColumns.dateTimeColumn
        );
        final String whereClause = String.format(" %s.%s < ? ", TableNames.transactionRegisterTable, TransactionRegisterColumns.dateTimeColumn  );
        final String[] whereArgs = new String[] {dateBefore};
        long count = DatabaseUtils.longForQuery( database, countQuery, whereArgs );
        // Rows are deleted only when the count is positive, and the count is the value returned.
        // The delete has its own transaction, which nests if the caller already opened one.
        if(count>0){
            try{
                database.beginTransaction();
                database.delete(TableNames.transactionRegisterTable, whereClause, whereArgs);
                database.setTransactionSuccessful();
            }
            finally{
                database.endTransaction();
            }
            // VACUUM gives the freed pages back to the file system. SQLite refuses VACUUM inside
            // an open transaction, so this must not be called while a caller's transaction is
            // active.
            database.execSQL("VACUUM");
        }
        return count;
    }

    long deleteOrphanedTransactions(String dateBefore) throws ChipDnaMobileException {
        try {
            // Parse to ensure that the string is in the correct format
            DateUtil.parseHyphenDate(dateBefore);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
        // Selects register rows that no queue row points at through register_id, that are not
        // Authorised or PartiallyConfirmed, and whose date_time is before the cut-off. A row with
        // a NULL state fails the != tests and is kept. The same text serves for both the count and
        // the delete, so the two always agree.
        final String sqlWhere = "NOT EXISTS (  " +
                    "SELECT * FROM  %2$s  " +
                    "WHERE %1$s.%3$s = %2$s.%4$s " +
                ")  " +
                "AND %1$s.%5$s != ?  AND %1$s.%5$s != ?  AND %1$s.%6$s < ? ;";
        final String countQuery = String.format("SELECT count(%1$s.%3$s) FROM %1$s WHERE " + sqlWhere,
                TableNames.transactionRegisterTable,
                TableNames.offlineQueueTable,
                TransactionRegisterColumns.idColumn,
                OfflineQueueColumns.registerIdColumn,
                TransactionRegisterColumns.stateColumn,
                TransactionRegisterColumns.dateTimeColumn
        );

        final String whereClause = String.format(sqlWhere,
                TableNames.transactionRegisterTable,
                TableNames.offlineQueueTable,
                TransactionRegisterColumns.idColumn,
                OfflineQueueColumns.registerIdColumn,
                TransactionRegisterColumns.stateColumn,
                TransactionRegisterColumns.dateTimeColumn
        );
        // The order of the arguments follows the three placeholders: the two excluded states, then
        // the date.
        final String[] whereArgs = new String[] {
                TransactionRegisterEntry.TransactionState.Authorised.name(),
                TransactionRegisterEntry.TransactionState.PartiallyConfirmed.name(),
                dateBefore
        };
        long count = DatabaseUtils.longForQuery( database, countQuery, whereArgs );
        if(count>0){
            try{
                database.beginTransaction();;
                database.delete(TableNames.transactionRegisterTable, whereClause, whereArgs);
                database.setTransactionSuccessful();
            }
            finally{
                database.endTransaction();
            }
            database.execSQL("VACUUM");
        }
        return count;
    }

    /**
     * This inserts a new queue row and stores the row id in the entry as its id, which
     * updateOfflineEntry and deleteOfflineEntry key on. last_retry is never written here, and
     * errors stays NULL when there are no errors.
     */
    OfflineQueueEntry insertOfflineEntry(OfflineQueueEntry entry) throws ChipDnaMobileException {
        database.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put(OfflineQueueColumns.userReferenceColumn, entry.getUserReference());
            contentValues.put(OfflineQueueColumns.dateTimeColumn, entry.getDateTime());
            // The terminal id goes into server_url and the retry count into server_timeout. The
            // read methods map these columns back the same way.
            contentValues.put(OfflineQueueColumns.serverUrlColumn, entry.getTerminalId());
            contentValues.put(OfflineQueueColumns.serverTimeoutColumn, entry.getRetryCount());
            contentValues.put(OfflineQueueColumns.requestXmlColumn, entry.getRequestXml());
            contentValues.put(OfflineQueueColumns.stateColumn, String.valueOf(entry.getState()));
            contentValues.put(OfflineQueueColumns.typeColumn, String.valueOf(entry.getRequestType()));
            // register_id comes from getRegisterId(); insertTransaction and updateTransaction set it
            // to the register row id before calling this.
            contentValues.put(OfflineQueueColumns.registerIdColumn, entry.getRegisterId());
            if(entry.getErrors()!=null && !entry.getErrors().isEmpty()){
                contentValues.put(OfflineQueueColumns.errorsColumn, entry.getErrorsAsText());
            }

            long id = database.insert(TableNames.offlineQueueTable, null, contentValues);
            if (id == -1L) {
                throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
            }
            entry.setId(id);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
        return entry;
    }

    /**
     * The row is keyed by its id. user_reference is kept when getUserReference() is null, while
     * last_retry, request_xml and errors are set to NULL when their fields are empty.
     */
    OfflineQueueEntry updateOfflineEntry(SQLiteDatabase db, OfflineQueueEntry entry) throws ChipDnaMobileException {
        db.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();

            // Don't overwrite user reference with null.
            if(entry.getUserReference()!=null) {
                contentValues.put(OfflineQueueColumns.userReferenceColumn, entry.getUserReference());
            }

            contentValues.put(OfflineQueueColumns.dateTimeColumn, entry.getDateTime());
            contentValues.put(OfflineQueueColumns.serverUrlColumn, entry.getTerminalId());
            contentValues.put(OfflineQueueColumns.serverTimeoutColumn, entry.getRetryCount());
            contentValues.put(OfflineQueueColumns.stateColumn, String.valueOf(entry.getState()));
            contentValues.put(OfflineQueueColumns.typeColumn, String.valueOf(entry.getRequestType()));
            contentValues.put(OfflineQueueColumns.registerIdColumn, entry.getRegisterId());
            if(entry.getLastRetry()!=null){
                contentValues.put(OfflineQueueColumns.lastRetryColumn, entry.getLastRetry());
            }
            else{
                contentValues.putNull(OfflineQueueColumns.lastRetryColumn);
            }
            if(entry.getRequestXml()!=null){
                contentValues.put(OfflineQueueColumns.requestXmlColumn, entry.getRequestXml());
            }
            else{
                contentValues.putNull(OfflineQueueColumns.requestXmlColumn);
            }
            if(entry.getErrors()!=null && !entry.getErrors().isEmpty()){
                contentValues.put(OfflineQueueColumns.errorsColumn, entry.getErrorsAsText());
            }
            else{
                contentValues.putNull(OfflineQueueColumns.errorsColumn);
            }

            // The row is matched by id. An entry whose id is still 0, because it was never
            // inserted, matches no row and leaves the table unchanged.
            long id = db.update(TableNames.offlineQueueTable, contentValues, "id=?", new String[]{entry.getId() + ""});
            if (id == -1L) {
                throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return entry;
    }

    OfflineQueueEntry updateOfflineEntry(OfflineQueueEntry entry) throws ChipDnaMobileException {
        // Runs on the shared connection. Called from updateTransaction, its transaction nests
        // inside the caller's.
        return updateOfflineEntry(database, entry);
    }

    void deleteOfflineEntry(OfflineQueueEntry entry) throws ChipDnaMobileException {
        // Matches by id only. An entry that was never inserted, with id 0, deletes nothing.
        long id = database.delete(TableNames.offlineQueueTable, "id=?", new String[]{entry.getId() + ""});
        if( id == -1L ) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
    }

    /**
     * Returns the queue entry linked to a register row, ignoring RecoveryVoid and DeviceEvent
     * rows, or null when none is linked. No sort order is given, so if several rows share the
     * register id, the query does not fix which one comes back. Text that is not a valid enum name
     * makes Enum.valueOf throw.
     */
    OfflineQueueEntry getOfflineEntryByRegisterId(long registerId) throws ChipDnaMobileException {
        String sortOrder = null;

        String selection = String.format("%s=? AND %s!=? AND %s!=?", OfflineQueueColumns.registerIdColumn, OfflineQueueColumns.typeColumn, OfflineQueueColumns.typeColumn);
        String[] stateArgs = {String.valueOf(registerId), String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid), String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)};

        String[] columns = {
                OfflineQueueColumns.idColumn,
                OfflineQueueColumns.dateTimeColumn,
                OfflineQueueColumns.lastRetryColumn,
                OfflineQueueColumns.serverUrlColumn,
                OfflineQueueColumns.serverTimeoutColumn,
                OfflineQueueColumns.requestXmlColumn,
                OfflineQueueColumns.stateColumn,
                OfflineQueueColumns.errorsColumn,
                OfflineQueueColumns.typeColumn,
                OfflineQueueColumns.registerIdColumn,
                OfflineQueueColumns.userReferenceColumn
        };

        Cursor cursor = database.query(TableNames.offlineQueueTable, columns, selection, stateArgs, null, null, sortOrder);

        if(cursor == null){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }

        OfflineQueueEntry entry = null;

        try {
            if (cursor.moveToFirst()) {
                entry = new OfflineQueueEntry();

                entry.setId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.idColumn)));
                entry.setDateTime(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.dateTimeColumn)));
                entry.setLastRetry(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.lastRetryColumn)));
                entry.setTerminalId(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.serverUrlColumn)));
                entry.setRetryCount(cursor.getInt(cursor.getColumnIndex(OfflineQueueColumns.serverTimeoutColumn)));
                entry.setRequestXml(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.requestXmlColumn)));

                String state = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.stateColumn));
                if (state != null && state.length() > 0) {
                    entry.setState(Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, state));
                }
                entry.addErrors(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.errorsColumn)));

                String type = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.typeColumn));
                if (type != null && type.length() > 0) {
                    entry.setRequestType(Enum.valueOf(OfflineRequest.OfflineRequestType.class, type));
                }
                // The value is read as text first because getLong on a NULL column gives 0. This
                // way an unlinked entry keeps registerId unset instead of pointing at register id 0.
                String regId = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn));
                if(regId!=null && regId.trim().length()>0) {
                    entry.setRegisterId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn)));
                }

                entry.setUserReference(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.userReferenceColumn)));
            }
        }
        finally {
            cursor.close();
        }

        return entry;
    }

    /**
     * Returns every queue row in the given state, of any type, ordered by date_time text without
     * regard to case. A row that fails to parse is printed and left out, so the list can be
     * shorter than the number of matching rows.
     */
    List<OfflineQueueEntry> getOfflineEntriesByState( OfflineQueueEntry.OfflineRequestState requestState ) throws ChipDnaMobileException {
        String selection = String.format( "%s=?", OfflineQueueColumns.stateColumn );
        String[] stateArgs = { String.valueOf( requestState ) };
        String[] columns = {
                OfflineQueueColumns.idColumn,
                OfflineQueueColumns.dateTimeColumn,
                OfflineQueueColumns.lastRetryColumn,
                OfflineQueueColumns.serverUrlColumn,
                OfflineQueueColumns.serverTimeoutColumn,
                OfflineQueueColumns.requestXmlColumn,
                OfflineQueueColumns.stateColumn,
                OfflineQueueColumns.errorsColumn,
                OfflineQueueColumns.typeColumn,
                OfflineQueueColumns.registerIdColumn,
                OfflineQueueColumns.userReferenceColumn,
        };
        String sort = String.format("%s Collate NOCASE", OfflineQueueColumns.dateTimeColumn);
        Cursor cursor = database.query(TableNames.offlineQueueTable, columns, selection, stateArgs, null, null, sort);

        if(cursor == null){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }
        List<OfflineQueueEntry> list = null;

        try {
            list = new ArrayList< OfflineQueueEntry> ();
            if (cursor.moveToFirst()) {
                do {
                    try {
                        OfflineQueueEntry entry = new OfflineQueueEntry();

                        entry.setId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.idColumn)));
                        entry.setDateTime(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.dateTimeColumn)));
                        entry.setLastRetry(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.lastRetryColumn)));
                        entry.setTerminalId(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.serverUrlColumn)));
                        entry.setRetryCount(cursor.getInt(cursor.getColumnIndex(OfflineQueueColumns.serverTimeoutColumn)));
                        entry.setRequestXml(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.requestXmlColumn)));

                        String state = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.stateColumn));
                        if (state != null && state.length() > 0) {
                            entry.setState(Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, state));
                        }
                        entry.addErrors(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.errorsColumn)));

                        String type = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.typeColumn));
                        if (type != null && type.length() > 0) {
                            entry.setRequestType(Enum.valueOf(OfflineRequest.OfflineRequestType.class, type));
                        }
                        String regId = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn));
                        if(regId!=null && regId.trim().length()>0) {
                            entry.setRegisterId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn)));
                        }

                        entry.setUserReference(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.userReferenceColumn)));

                        list.add(entry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }

        return list;
    }

    /**
     * The WHERE clause requires state and type to equal the given names, so both columns are
     * parsed without the empty checks used in getOfflineEntriesByState. Rows are ordered by
     * date_time text in the same way.
     */
    List<OfflineQueueEntry> getOfflineEntriesByStateTypeAndReference( OfflineQueueEntry.OfflineRequestState requestState, OfflineRequest.OfflineRequestType requestType, String userReference ) throws ChipDnaMobileException {
        String selection = String.format( "%s=? AND %s=? AND %s=?", OfflineQueueColumns.stateColumn, OfflineQueueColumns.typeColumn, OfflineQueueColumns.userReferenceColumn );
        String[] stateArgs = { String.valueOf( requestState ), String.valueOf(requestType), userReference };
        String[] columns = {
                OfflineQueueColumns.idColumn,
                OfflineQueueColumns.dateTimeColumn,
                OfflineQueueColumns.lastRetryColumn,
                OfflineQueueColumns.serverUrlColumn,
                OfflineQueueColumns.serverTimeoutColumn,
                OfflineQueueColumns.requestXmlColumn,
                OfflineQueueColumns.stateColumn,
                OfflineQueueColumns.errorsColumn,
                OfflineQueueColumns.typeColumn,
                OfflineQueueColumns.registerIdColumn,
                OfflineQueueColumns.userReferenceColumn,
        };
        String sort = String.format("%s Collate NOCASE", OfflineQueueColumns.dateTimeColumn);
        Cursor cursor = database.query(TableNames.offlineQueueTable, columns, selection, stateArgs, null, null, sort);

        if(cursor == null){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }
        List<OfflineQueueEntry> list = null;

        try {
            list = new ArrayList< OfflineQueueEntry> ();
            if (cursor.moveToFirst()) {
                do {
                    try {
                        OfflineQueueEntry entry = new OfflineQueueEntry();

                        entry.setId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.idColumn)));
                        entry.setDateTime(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.dateTimeColumn)));
                        entry.setLastRetry(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.lastRetryColumn)));
                        entry.setTerminalId(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.serverUrlColumn)));
                        entry.setRetryCount(cursor.getInt(cursor.getColumnIndex(OfflineQueueColumns.serverTimeoutColumn)));
                        entry.setRequestXml(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.requestXmlColumn)));

                        entry.setState(Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.stateColumn))));
                        entry.addErrors(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.errorsColumn)));
                        entry.setRequestType(Enum.valueOf(OfflineRequest.OfflineRequestType.class, cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.typeColumn))));

                        String regId = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn));
                        if(regId!=null && regId.trim().length()>0) {
                            entry.setRegisterId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn)));
                        }

                        entry.setUserReference(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.userReferenceColumn)));

                        list.add(entry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }

        return list;
    }

    /**
     * This writes the register row. When the entry has an offline entry, it is linked by setting
     * its register id to the new row id. An offline entry already queued (id > 0)
     * gets only its state and register_id updated. A new one is inserted whole through
     * insertOfflineEntry, whose transaction nests in this one, so a failure there rolls back the
     * register row too.
     */
    TransactionRegisterEntry insertTransaction(TransactionRegisterEntry entry) throws ChipDnaMobileException {
        try {
            database.beginTransaction();

            // Populate Content Values for database insertion
            ContentValues transactionValues = new ContentValues();

            transactionValues.put(TransactionRegisterColumns.userReferenceColumn, entry.getUserReference());
            transactionValues.put(TransactionRegisterColumns.amountColumn, entry.getAmount());
            transactionValues.put(TransactionRegisterColumns.gratuityColumn, entry.getGratuity());
            transactionValues.put( TransactionRegisterColumns.environmentColumn, entry.getEnvironment() );
            transactionValues.put(TransactionRegisterColumns.currencyColumn, currencyToString(entry.getCurrency()));
            transactionValues.put(TransactionRegisterColumns.stateColumn, String.valueOf(entry.getTransactionState()));
            transactionValues.put(TransactionRegisterColumns.transactionTypeColumn, String.valueOf(entry.getTransactionType()));

            // The details object is serialized and then stored as Base64 text. Even a null object
            // serializes as a null reference, so the column holds text that readTransaction
            // decodes back to null.
            transactionValues.put(TransactionRegisterColumns.transactionDetailsColumn, Base64_2.encodeBytes(serialize(entry.getTransactionDetails())));
            transactionValues.put(TransactionRegisterColumns.completionDataColumn, Base64_2.encodeBytes(serialize(entry.getCompletionDetails())));


            transactionValues.put(TransactionRegisterColumns.resultColumn, String.valueOf(entry.getResult()));

            // The boolean is stored in closed as 1 or 0, and readTransaction treats only "1" as
            // processed.
            transactionValues.put(TransactionRegisterColumns.closedColumn, entry.isProcessed());

            transactionValues.put(TransactionRegisterColumns.terminalIdColumn, entry.getTerminalId());
            transactionValues.put(TransactionRegisterColumns.transactionKeyColumn, entry.getSerialNumber());

            transactionValues.put(TransactionRegisterColumns.linkedRefundsColumn, entry.joinLinkedRefunds());
            transactionValues.put(TransactionRegisterColumns.dateTimeColumn, entry.getDateTime());
            // The completion state and its time are written only together, and only when a state
            // exists. Otherwise both columns stay NULL.
            if(entry.getCompletionState()!=null) {
                transactionValues.put(TransactionRegisterColumns.completionStateColumn, String.valueOf(entry.getCompletionState()));
                transactionValues.put(TransactionRegisterColumns.completionStateDateTimeColumn, entry.getCompletionStateDateTime());
            }
            // Actually put the transaction in the database
            long id = database.insert(TableNames.transactionRegisterTable, null, transactionValues);
            if (id == -1L) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
            }

            // Now insert the Offline Queue Entry for this transaction if one exists.
            OfflineQueueEntry oqEntry = entry.getOfflineEntry();
            if(oqEntry!=null){
                // The new row id is set on the offline entry before either branch runs, so an
                // updated entry and a newly inserted one both point at this row.
                oqEntry.setRegisterId(id);
                // If the offline queue entry already exists, update it
                if(oqEntry.getId()>0){
                    ContentValues offlineValues = new ContentValues();
                    offlineValues.put(OfflineQueueColumns.stateColumn, oqEntry.getState().toString());
                    offlineValues.put(OfflineQueueColumns.registerIdColumn, oqEntry.getRegisterId());

                    long offlineQueueId = database.update(TableNames.offlineQueueTable, offlineValues, "id=?", new String[]{oqEntry.getId() + ""});
                    if (offlineQueueId == -1L) {
                        throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
                    }
                }
                else {
                    // insertOfflineEntry opens a nested transaction on the same connection and
                    // stores the new queue id into oqEntry.
                    entry.setOfflineEntry(insertOfflineEntry(oqEntry));
                }
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }

        return entry;
    }

    /**
     * This updates the register row whose id equals getId(); readTransaction fills that
     * field from the id column. The linked offline entry is then updated or inserted in the same
     * transaction.
     */
    TransactionRegisterEntry updateTransaction(TransactionRegisterEntry entry) throws ChipDnaMobileException {
        database.beginTransaction();
        try{
            ContentValues transactionValues = new ContentValues();

            // Do not overwrite user reference with null
            if(entry.getUserReference()!=null) {
                transactionValues.put(TransactionRegisterColumns.userReferenceColumn, entry.getUserReference());
            }

            transactionValues.put(TransactionRegisterColumns.amountColumn, entry.getAmount());
            transactionValues.put(TransactionRegisterColumns.gratuityColumn, entry.getGratuity());
            transactionValues.put( TransactionRegisterColumns.environmentColumn, entry.getEnvironment() );
            transactionValues.put(TransactionRegisterColumns.currencyColumn, currencyToString(entry.getCurrency()));
            transactionValues.put(TransactionRegisterColumns.stateColumn, String.valueOf(entry.getTransactionState()));
            transactionValues.put(TransactionRegisterColumns.transactionTypeColumn, String.valueOf(entry.getTransactionType()));

            // Unlike completion_data below, transaction_details is always written, even when the
            // details are null.
            transactionValues.put(TransactionRegisterColumns.transactionDetailsColumn, Base64_2.encodeBytes(serialize(entry.getTransactionDetails())));
            // date_time is kept when getDateTime() is null, while completion_data and linked_refunds
            // are set to NULL when absent. The completion state is never cleared here.
            if(entry.getDateTime()!=null) {
                transactionValues.put(TransactionRegisterColumns.dateTimeColumn, entry.getDateTime());
            }
            if(entry.getCompletionDetails()!=null){
                transactionValues.put(TransactionRegisterColumns.completionDataColumn, Base64_2.encodeBytes(serialize(entry.getCompletionDetails())));
            }
            else{
                transactionValues.putNull(TransactionRegisterColumns.completionDataColumn);
            }

            transactionValues.put(TransactionRegisterColumns.resultColumn, String.valueOf(entry.getResult()));
            transactionValues.put(TransactionRegisterColumns.closedColumn, entry.isProcessed());
            transactionValues.put(TransactionRegisterColumns.terminalIdColumn, entry.getTerminalId());
            transactionValues.put(TransactionRegisterColumns.transactionKeyColumn, entry.getSerialNumber());

            if(entry.joinLinkedRefunds()!=null) {
                transactionValues.put(TransactionRegisterColumns.linkedRefundsColumn, entry.joinLinkedRefunds());
            }
            else{
                transactionValues.putNull( TransactionRegisterColumns.linkedRefundsColumn );
            }
            if(entry.getCompletionState()!=null) {
                transactionValues.put(TransactionRegisterColumns.completionStateColumn, String.valueOf(entry.getCompletionState()) );
                transactionValues.put(TransactionRegisterColumns.completionStateDateTimeColumn, entry.getCompletionStateDateTime());
            }

            // Matches register.id against getId(). The offline entry handling below runs even when
            // no row was matched.
            long id = database.update(TableNames.transactionRegisterTable, transactionValues, TransactionRegisterColumns.idColumn + "=?", new String[]{entry.getId() + ""});
            if(id==-1L) {
                throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
            }
            OfflineQueueEntry oqEntry = entry.getOfflineEntry();

            if(oqEntry!=null){
                oqEntry.setRegisterId(entry.getId()); // Link the offline entry to this transaction.
                // If the offline queue entry has been saved, then update it, otherwise insert it
                if(oqEntry.getId()>0){
                    // When the queue entry is known by id it is rewritten in full, not only its
                    // state and link as insertTransaction does. Its transaction nests inside this
                    // one.
                    oqEntry = updateOfflineEntry(oqEntry);
                }
                else{
                    oqEntry = insertOfflineEntry(oqEntry);
                }
                entry.setOfflineEntry(oqEntry);
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }

        return entry;
    }

    TransactionRegisterEntry getNonDeclinedTransaction( String userReference ) throws ChipDnaMobileException {
        // Newest first by date_time text, and readTransaction uses only the first row, so the most
        // recent match wins.
        String sortOrder = String.format("%s Collate NOCASE DESC", TransactionRegisterColumns.dateTimeColumn);

        // A row with a NULL result fails the != test, so it is left out along with the declined
        // rows.
        String selection = String.format("%s=? AND %s != ?", TransactionRegisterColumns.userReferenceColumn, TransactionRegisterColumns.resultColumn);
        String[] stateArgs = { userReference, TransactionRegisterEntry.TransactionResult.Declined.name() };

        String[] columns = {
                TransactionRegisterColumns.idColumn,
                TransactionRegisterColumns.userReferenceColumn,
                TransactionRegisterColumns.amountColumn,
                TransactionRegisterColumns.gratuityColumn,
                TransactionRegisterColumns.environmentColumn,
                TransactionRegisterColumns.currencyColumn,
                TransactionRegisterColumns.stateColumn,
                TransactionRegisterColumns.transactionTypeColumn,
                TransactionRegisterColumns.transactionDetailsColumn,
                TransactionRegisterColumns.completionDataColumn,
                TransactionRegisterColumns.resultColumn,
                TransactionRegisterColumns.closedColumn,
                TransactionRegisterColumns.terminalIdColumn,
                TransactionRegisterColumns.transactionKeyColumn,
                TransactionRegisterColumns.linkedRefundsColumn,
                TransactionRegisterColumns.dateTimeColumn,
                TransactionRegisterColumns.completionStateColumn,
                TransactionRegisterColumns.completionStateDateTimeColumn,
        };

        Cursor cursor = database.query(TableNames.transactionRegisterTable, columns, selection, stateArgs, null, null, sortOrder);

        return readTransaction( cursor );
    }

    /**
     * Returns the most recent register row with this reference, whatever its result, or null when
     * there is none.
     */
    TransactionRegisterEntry getTransactionByUserReference( String userReference ) throws ChipDnaMobileException {
        String sortOrder = String.format("%s Collate NOCASE DESC", TransactionRegisterColumns.dateTimeColumn);

        String selection = String.format("%s=?", TransactionRegisterColumns.userReferenceColumn);
        String[] stateArgs = {userReference};

        String[] columns = {
                TransactionRegisterColumns.idColumn,
                TransactionRegisterColumns.userReferenceColumn,
                TransactionRegisterColumns.amountColumn,
                TransactionRegisterColumns.gratuityColumn,
                TransactionRegisterColumns.environmentColumn,
                TransactionRegisterColumns.currencyColumn,
                TransactionRegisterColumns.stateColumn,
                TransactionRegisterColumns.transactionTypeColumn,
                TransactionRegisterColumns.transactionDetailsColumn,
                TransactionRegisterColumns.completionDataColumn,
                TransactionRegisterColumns.resultColumn,
                TransactionRegisterColumns.closedColumn,
                TransactionRegisterColumns.terminalIdColumn,
                TransactionRegisterColumns.transactionKeyColumn,
                TransactionRegisterColumns.linkedRefundsColumn,
                TransactionRegisterColumns.dateTimeColumn,
                TransactionRegisterColumns.completionStateColumn,
                TransactionRegisterColumns.completionStateDateTimeColumn,
        };

        Cursor cursor = database.query(TableNames.transactionRegisterTable, columns, selection, stateArgs, null, null, sortOrder);

        return readTransaction( cursor );
    }

    /**
     * Takes ownership of the cursor and closes it. Only the first row is read. Enum and currency
     * columns are parsed only when non-empty. A Base64 failure becomes FailedToRead, while an
     * invalid enum name makes Enum.valueOf throw an unchecked exception.
     */
    private TransactionRegisterEntry readTransaction( Cursor cursor ) throws ChipDnaMobileException {
        if( cursor == null ) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }

        TransactionRegisterEntry entry = null;

        try {
            if (cursor.moveToFirst()) {
                entry = new TransactionRegisterEntry();

                entry.setId(cursor.getLong(cursor.getColumnIndex(TransactionRegisterColumns.idColumn)));
                entry.setUserReference(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.userReferenceColumn)));
                entry.setAmount(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.amountColumn)));
                entry.setGratuity(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.gratuityColumn)));
                entry.setEnvironment(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.environmentColumn)));
                entry.setTerminalId(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.terminalIdColumn)));
                entry.setSerialNumber(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.transactionKeyColumn)));
                entry.setLinkedRefundsFromString(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.linkedRefundsColumn)));
                entry.setDateTime(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.dateTimeColumn)));

                String currencyString = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.currencyColumn));
                if (currencyString != null && currencyString.length() > 0) {
                    entry.setCurrency(parseCurrency(currencyString));
                }

                String stateString = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.stateColumn));
                if (stateString != null && stateString.length() > 0) {
                    entry.setTransactionState(Enum.valueOf(TransactionRegisterEntry.TransactionState.class, stateString));
                }

                String typeString = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.transactionTypeColumn));
                if (typeString != null && typeString.length() > 0) {
                    entry.setTransactionType(Enum.valueOf(TransactionRegisterEntry.TransactionType.class, typeString));
                }

                String transactionDetailsString = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.transactionDetailsColumn));
                if (transactionDetailsString != null && transactionDetailsString.length() > 0) {
                    TransactionDetails details;
                    try {
                        details = (TransactionDetails) deserialize(Base64_2.decode(transactionDetailsString));
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
                    }
                    entry.setTransactionDetails(details);
                }

                String completionDetailsString = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.completionDataColumn));
                if (completionDetailsString != null && completionDetailsString.length() > 0) {
                    CompletionDetails completionDetails;
                    try {
                        completionDetails = (CompletionDetails) deserialize(Base64_2.decode(completionDetailsString));
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
                    }
                    entry.setCompletionDetails(completionDetails);
                }

                String resultString = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.resultColumn));
                if (resultString != null && resultString.length() > 0) {
                    TransactionRegisterEntry.TransactionResult result = Enum.valueOf(TransactionRegisterEntry.TransactionResult.class, resultString);
                    entry.setResult(result);
                }
                String closedString = cursor.getString( cursor.getColumnIndex(TransactionRegisterColumns.closedColumn));
                if(closedString!=null && closedString.length()>0){
                    // Only "1" counts as processed. An empty or NULL closed column leaves the
                    // entry's default unchanged.
                    entry.setProcessed(closedString.equals("1"));
                }

                String completionStateString = cursor.getString( cursor.getColumnIndex(TransactionRegisterColumns.completionStateColumn));
                if (completionStateString != null && completionStateString.length() > 0) {
                    entry.setCompletionState(Enum.valueOf(TransactionRegisterEntry.CompletionState.class, completionStateString));
                    entry.setCompletionStateDateTime(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.completionStateDateTimeColumn)));
                }

                // Fetch linked offline entry.
                entry.setOfflineEntry(getOfflineEntryByRegisterId(entry.getId()));
            }
        }
        finally {
            cursor.close();
        }

        return entry;
    }

    long getPendingTotal() throws ChipDnaMobileException {
        return getTotalAmount( OfflineQueueEntry.OfflineRequestState.Pending );
    }

    /**
     * Sums amount plus gratuity over register rows joined to queue rows in the given state by
     * user_reference, leaving out RecoveryVoid, DeviceEvent and declined rows. For example, rows
     * (1000, 150) and (500, 0) give 1650. A register row joined to two queue rows is counted
     * twice, and amounts must be integer text or Long.parseLong throws.
     */
    long getTotalAmount( OfflineQueueEntry.OfflineRequestState state ) throws ChipDnaMobileException {
        String raw = String.format("SELECT reg_tab.%1$s, reg_tab.%2$s FROM %3$s AS reg_tab INNER JOIN %4$s oq_tab ON reg_tab.%5$s=oq_tab.%6$s WHERE oq_tab.%7$s=? AND oq_tab.%8$s!=? AND oq_tab.%8$s!=? AND reg_tab.%9$s!=?;",
                TransactionRegisterColumns.amountColumn,
                TransactionRegisterColumns.gratuityColumn,
                TableNames.transactionRegisterTable,
                TableNames.offlineQueueTable,
                TransactionRegisterColumns.userReferenceColumn,
                OfflineQueueColumns.userReferenceColumn,
                OfflineQueueColumns.stateColumn,
                OfflineQueueColumns.typeColumn,
                TransactionRegisterColumns.resultColumn
        );

        Cursor cursor = database.rawQuery( raw,  new String[]{
                state.name(),
                OfflineRequest.OfflineRequestType.RecoveryVoid.name(),
                OfflineRequest.OfflineRequestType.DeviceEvent.name(),
                TransactionResultEnum.Declined.name()
        });
        if(cursor == null){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }

        long total = 0;
        try {
            if (cursor.moveToFirst()) {
                do {
                    String date = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.amountColumn));
                    String gratuity = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.gratuityColumn));
                    long amount = Long.parseLong(date);
                    long tip = Long.parseLong(gratuity);
                    total += amount+tip;
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return total;
    }

    long getPendingCount() throws ChipDnaMobileException {
        return countOfflineEntries(OfflineQueueEntry.OfflineRequestState.Pending);
    }

    /**
     * Counts queue rows alone, with no join to the register, so a queue row counts even when no
     * register row has its user reference.
     */
    long countOfflineEntries( OfflineQueueEntry.OfflineRequestState state ) throws ChipDnaMobileException {

        String raw = String.format("SELECT count(*) FROM %s WHERE %s=? AND %s!=? AND %s!=?;", TableNames.offlineQueueTable, OfflineQueueColumns.stateColumn, OfflineQueueColumns.typeColumn, OfflineQueueColumns.typeColumn);
        long count = DatabaseUtils.longForQuery( database, raw, new String[]{ String.valueOf(state),String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid),String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent) });
        if(count==-1){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }
        return count;
    }

    String getEarliestPendingDate() throws ChipDnaMobileException {
        // Sorted ascending without regard to case, so the first row holds the smallest date_time
        // text. The method returns null when nothing is pending.
        String rawSQL = String.format( "SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s!=? AND %4$s!=? ORDER BY %1$s Collate NOCASE", OfflineQueueColumns.dateTimeColumn, TableNames.offlineQueueTable, OfflineQueueColumns.stateColumn, OfflineQueueColumns.typeColumn);
        Cursor cursor = database.rawQuery(rawSQL, new String[]{String.valueOf(OfflineQueueEntry.OfflineRequestState.Pending), String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid),String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)});
        if(cursor == null){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.dateTimeColumn));
            }
        }
        finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Counts register and queue pairs by category. A Sale with Offline or DeferredAuth counts as
     * Sale, a Sale with Void as SaleVoid and a Sale with Conf as SaleConf. A Refund with Refund or
     * DeferredAuth counts as Refund, and the Void and Conf cases map the same way. Other pairs,
     * such as VoiceReferral, are not counted. All six keys are always present, with 0 when nothing
     * matched.
     */
    HashMap<OfflineRequest.CEMOfflineRequestType, Long> countTransactionsByType(OfflineQueueEntry.OfflineRequestState state ) throws ChipDnaMobileException {
        String raw = String.format("SELECT reg_tab.%1$s, oq_tab.%2$s FROM %3$s AS reg_tab INNER JOIN %4$s oq_tab ON reg_tab.%5$s=oq_tab.%6$s WHERE oq_tab.%7$s=? AND oq_tab.%8$s!=? AND oq_tab.%8$s!=? AND reg_tab.%9$s!=?;",
                TransactionRegisterColumns.transactionTypeColumn,
                OfflineQueueColumns.typeColumn,
                TableNames.transactionRegisterTable,
                TableNames.offlineQueueTable,
                TransactionRegisterColumns.userReferenceColumn,
                OfflineQueueColumns.userReferenceColumn,
                OfflineQueueColumns.stateColumn,
                OfflineQueueColumns.typeColumn,
                TransactionRegisterColumns.resultColumn
        );
        Cursor cursor = database.rawQuery( raw,  new String[]{
                String.valueOf(state),
                OfflineRequest.OfflineRequestType.RecoveryVoid.name(),
                OfflineRequest.OfflineRequestType.DeviceEvent.name(),
                TransactionResultEnum.Declined.name()
        });
        if(cursor == null){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }
        HashMap<OfflineRequest.CEMOfflineRequestType, Long> map = null;
        try {
            map = new HashMap<OfflineRequest.CEMOfflineRequestType, Long>();
            long sale = 0;
            long saleConf = 0;
            long saleVoid = 0;
            long refund = 0;
            long refundConf = 0;
            long refundVoid = 0;

            if (cursor.moveToFirst()) {
                do {
                    TransactionRegisterEntry.TransactionType transactionType = Enum.valueOf(TransactionRegisterEntry.TransactionType.class, cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.transactionTypeColumn)));
                    OfflineRequest.OfflineRequestType offlineType = Enum.valueOf(OfflineRequest.OfflineRequestType.class, cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.typeColumn)));

                    if (transactionType == TransactionRegisterEntry.TransactionType.Sale) {
                        switch (offlineType) {
                            case Offline:
                            case DeferredAuth:
                                sale+=1;
                                break;
                            case Void:
                                saleVoid+=1;
                                break;
                            case Conf:
                                saleConf+=1;
                                break;
                        }
                    } else if (transactionType == TransactionRegisterEntry.TransactionType.Refund) {
                        switch (offlineType) {
                            case Refund:
                            case DeferredAuth:
                                refund+=1;
                                break;
                            case Void:
                                refundVoid+=1;
                                break;
                            case Conf:
                                refundConf+=1;
                                break;
                        }
                    }


                } while (cursor.moveToNext());

            }

            map.put(OfflineRequest.CEMOfflineRequestType.Sale,sale);
            map.put(OfflineRequest.CEMOfflineRequestType.SaleConf,saleConf);
            map.put(OfflineRequest.CEMOfflineRequestType.SaleVoid,saleVoid);
            map.put(OfflineRequest.CEMOfflineRequestType.Refund,refund);
            map.put(OfflineRequest.CEMOfflineRequestType.RefundConf,refundConf);
            map.put(OfflineRequest.CEMOfflineRequestType.RefundVoid,refundVoid);
        }
        finally {
            cursor.close();
        }

         return map;
    }

    /**
     * Uses the same pairing rules as countTransactionsByType but adds amount plus gratuity. For
     * example, a Sale with Void for 1000 plus 100 adds 1100 to SaleVoid. All six keys are always
     * present.
     */
    HashMap<OfflineRequest.CEMOfflineRequestType, Long> sumTransactionsByType(OfflineQueueEntry.OfflineRequestState state ) throws ChipDnaMobileException {
        String raw = String.format("SELECT reg_tab.%1$s, reg_tab.%2$s, reg_tab.%3$s, oq_tab.%4$s FROM %5$s AS reg_tab INNER JOIN %6$s oq_tab ON reg_tab.%7$s=oq_tab.%8$s WHERE oq_tab.%9$s=? AND oq_tab.%10$s!=? AND oq_tab.%10$s!=? AND reg_tab.%11$s!=?;",
                TransactionRegisterColumns.amountColumn,
                TransactionRegisterColumns.gratuityColumn,
                TransactionRegisterColumns.transactionTypeColumn,
                OfflineQueueColumns.typeColumn,
                TableNames.transactionRegisterTable,
                TableNames.offlineQueueTable,
                TransactionRegisterColumns.userReferenceColumn,
                OfflineQueueColumns.userReferenceColumn,
                OfflineQueueColumns.stateColumn,
                OfflineQueueColumns.typeColumn,
                TransactionRegisterColumns.resultColumn
        );
        Cursor cursor = database.rawQuery( raw,  new String[]{
                String.valueOf(state),
                OfflineRequest.OfflineRequestType.RecoveryVoid.name(),
                OfflineRequest.OfflineRequestType.DeviceEvent.name(),
                TransactionResultEnum.Declined.name()
        });
        if(cursor == null){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }
        HashMap<OfflineRequest.CEMOfflineRequestType, Long> map = null;
        try {
            map = new HashMap<OfflineRequest.CEMOfflineRequestType, Long>();
            long sale = 0;
            long saleConf = 0;
            long saleVoid = 0;
            long refund = 0;
            long refundConf = 0;
            long refundVoid = 0;

            if (cursor.moveToFirst()) {
                do {
                    String amount = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.amountColumn));
                    String gratuity = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.gratuityColumn));
                    TransactionRegisterEntry.TransactionType transactionType = Enum.valueOf(TransactionRegisterEntry.TransactionType.class, cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.transactionTypeColumn)));
                    OfflineRequest.OfflineRequestType offlineType = Enum.valueOf(OfflineRequest.OfflineRequestType.class, cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.typeColumn)));

                    if (transactionType == TransactionRegisterEntry.TransactionType.Sale) {
                        switch (offlineType) {
                            case Offline:
                            case DeferredAuth:
                                sale+=Long.parseLong(amount)+Long.parseLong(gratuity);
                                break;
                            case Void:
                                saleVoid+=Long.parseLong(amount)+Long.parseLong(gratuity);
                                break;
                            case Conf:
                                saleConf+=Long.parseLong(amount)+Long.parseLong(gratuity);
                                break;
                        }
                    } else if (transactionType == TransactionRegisterEntry.TransactionType.Refund) {
                        switch (offlineType) {
                            case Refund:
                            case DeferredAuth:
                                refund+=Long.parseLong(amount)+Long.parseLong(gratuity);
                                break;
                            case Void:
                                refundVoid+=Long.parseLong(amount)+Long.parseLong(gratuity);
                                break;
                            case Conf:
                                refundConf+=Long.parseLong(amount)+Long.parseLong(gratuity);
                                break;
                        }
                    }


                } while (cursor.moveToNext());

            }

            map.put(OfflineRequest.CEMOfflineRequestType.Sale,sale);
            map.put(OfflineRequest.CEMOfflineRequestType.SaleConf,saleConf);
            map.put(OfflineRequest.CEMOfflineRequestType.SaleVoid,saleVoid);
            map.put(OfflineRequest.CEMOfflineRequestType.Refund,refund);
            map.put(OfflineRequest.CEMOfflineRequestType.RefundConf,refundConf);
            map.put(OfflineRequest.CEMOfflineRequestType.RefundVoid,refundVoid);
        }
        finally {
            cursor.close();
        }

        return map;
    }

    /**
     * Reads every legacy offline record into objects for migrateOfflineTransactions.
     * server_timeout, auth_type, type, scope and state must all parse, and one bad row throws an
     * unchecked exception out of the whole upgrade.
     */
    private List<OfflineTransactionRecord> readOfflineRecords(SQLiteDatabase db) throws ChipDnaMobileException {
        String[] columns = {
                OfflineRecordColumns.guidColumn,
                OfflineRecordColumns.dateAndTimeColumn,
                OfflineRecordColumns.lastRetryDateAndTimeColumn,
                OfflineRecordColumns.serverUrlColumn,
                OfflineRecordColumns.serverTimeoutColumn,
                OfflineRecordColumns.requestXmlColumn,
                OfflineRecordColumns.amountColumn,
                OfflineRecordColumns.gratuityColumn,
                OfflineRecordColumns.referenceColumn,
                OfflineRecordColumns.typeColumn,
                OfflineRecordColumns.authTypeColumn,
                OfflineRecordColumns.errorCodesColumn,
                OfflineRecordColumns.scopeColumn,
                OfflineRecordColumns.linkedCardEaseRefColumn,
                OfflineRecordColumns.stateColumn,
                OfflineRecordColumns.liveModeColumn
        };
        Cursor cursor = db.query(TableNames.offlineRecordsTable, columns, null, null, null, null, null);
        if(cursor == null){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }
        OfflineTransactionRecord temp;
        List<OfflineTransactionRecord> list = new ArrayList<OfflineTransactionRecord>();
        if (cursor.moveToFirst()) {
            do {
                int transactionId = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
                String dateAndTime = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn));
                String lastRetryDateTime = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateAndTimeColumn));
                String serverUrl = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverUrlColumn));
                int serverTimeout = Integer.parseInt(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverTimeoutColumn)));
                String requestXml = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.requestXmlColumn));
                String amount = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.amountColumn));
                String gratuity = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.gratuityColumn));
                String reference = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.referenceColumn));

                OfflineTransactionRecord.AuthType authType = Enum.valueOf(OfflineTransactionRecord.AuthType.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.authTypeColumn)));

                String type = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.typeColumn));
                CCInternalOfflineRequestType requestType = Enum.valueOf( CCInternalOfflineRequestType.class, type );

                String errorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
                OfflineTransactionRecord.Scope scope = Enum.valueOf( OfflineTransactionRecord.Scope.class, cursor.getString(cursor.getColumnIndex( OfflineRecordColumns.scopeColumn ) ) );
                String linkedCardEaseRef = cursor.getString( cursor.getColumnIndex( OfflineRecordColumns.linkedCardEaseRefColumn ) );
                OfflineRequest.CEMOfflineRequestState state = Enum.valueOf( OfflineRequest.CEMOfflineRequestState.class, cursor.getString( cursor.getColumnIndex( OfflineRecordColumns.stateColumn ) ) );
                String liveMode = cursor.getString(cursor.getColumnIndex( OfflineRecordColumns.liveModeColumn ) );

                temp = new OfflineTransactionRecord(dateAndTime, amount, gratuity, reference, serverUrl, serverTimeout, requestType, state, requestXml, authType, scope, linkedCardEaseRef );
                temp.setGuid(transactionId);
                temp.setLastRetryDateAndTime(lastRetryDateTime);
                temp.parseErrorCodes(errorCodes);
                // live_mode is live only when it reads "YES" in any letter case. Any other value,
                // including NULL, maps to the STAGING environment during migration.
                temp.setLiveMode( "YES".equalsIgnoreCase( liveMode ) );
                list.add(temp);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * The guid becomes the result's row id and last_retry_date_and_time its last retry date-time;
     * migrateDeviceEvents then writes that date-time into last_retry.
     */
    private List<TransactionResult> readDeviceEventRecords(SQLiteDatabase db) throws ChipDnaMobileException {
        TransactionResult temp;

        String[] columns = {
                OfflineRecordColumns.guidColumn,
                OfflineRecordColumns.dateAndTimeColumn,
                OfflineRecordColumns.lastRetryDateAndTimeColumn,
                OfflineRecordColumns.serverUrlColumn,
                OfflineRecordColumns.serverTimeoutColumn,
                OfflineRecordColumns.requestXmlColumn,
                OfflineRecordColumns.errorCodesColumn,
                OfflineRecordColumns.stateColumn
        };
        Cursor cursor = db.query(TableNames.deviceEventRecordsTable, columns, null, null, null, null, null);
        if(cursor == null){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }
        List<TransactionResult> list = new ArrayList<TransactionResult>();
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
                String dateAndTime = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn));
                String lastRetryDateTime = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateAndTimeColumn));
                String serverUrl = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverUrlColumn));
                // The legacy timeout is stored as text and must be numeric. A NULL or non-numeric
                // value throws and aborts the upgrade, as in readOfflineRecords.
                int serverTimeout = Integer.parseInt(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverTimeoutColumn)));
                String requestXml = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.requestXmlColumn));
                String errorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
                OfflineRequest.CEMOfflineRequestState state = Enum.valueOf( OfflineRequest.CEMOfflineRequestState.class, cursor.getString( cursor.getColumnIndex( OfflineRecordColumns.stateColumn ) ) );

                temp = new TransactionResult(requestXml, dateAndTime, serverUrl, serverTimeout, state);
                temp.setRowId(id);
                temp.setLastRetryDateTime(lastRetryDateTime);
                temp.parseErrorCodes(errorCodes);
                list.add(temp);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Stores a new request for a device. device_id is the primary key, so a second insert for the
     * same device makes insert return -1, which becomes FailedToWrite. Use updateFirmwareRequest
     * for a device that already has a row.
     */
    FirmwareUpdateRequest insertFirmwareRequest( FirmwareUpdateRequest update ) throws ChipDnaMobileException {
        database.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put(FirmwareColumns.deviceIdColumn, update.getDeviceID());
            contentValues.put(FirmwareColumns.updateAvailableDateColumn, update.getUpdateAvailableDate());
            // The flags are written as "true" or "false" strings, which getFirmwareRequest
            // compares with "true".
            contentValues.put(FirmwareColumns.updateRequiredColumn, (update.getUpdateRequired() ? "true" : "false"));
            contentValues.put(FirmwareColumns.updateIncompleteColumn, (update.getUpdateIncomplete() ? "true" : "false"));
            contentValues.put(FirmwareColumns.updateCompleteColumn, (update.getUpdateComplete() ? "true" : "false"));
            contentValues.put(FirmwareColumns.lastAttemptedUpdateTimeColumn, update.getLastAttemptedDateTime());
            contentValues.put(FirmwareColumns.lastSuccessfulUpdateTimeColumn, update.getLastSuccessfulDateTime());
            contentValues.put(FirmwareColumns.filesToUpdateColumn, update.getFileRequiringUpdate());
            contentValues.put(FirmwareColumns.timeFrameColumn, update.getTimeFrame());

            long id = database.insert(TableNames.firmwarePropertiesTable, null, contentValues);
            if (id == -1L) {
                throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }

        return update;
    }

    /**
     * Returns the request stored for the device, or null when there is none. Each flag is true
     * only when its column reads exactly "true".
     */
    FirmwareUpdateRequest getFirmwareRequest(String deviceID) throws ChipDnaMobileException {
        String sortOrder = null;

        String selection = String.format("%s=?", FirmwareColumns.deviceIdColumn);
        String[] deviceIDArgs = {String.valueOf(deviceID)};

        String[] columns = {
                FirmwareColumns.deviceIdColumn,
                FirmwareColumns.updateAvailableDateColumn,
                FirmwareColumns.updateRequiredColumn,
                FirmwareColumns.updateIncompleteColumn,
                FirmwareColumns.updateCompleteColumn,
                FirmwareColumns.lastAttemptedUpdateTimeColumn,
                FirmwareColumns.lastSuccessfulUpdateTimeColumn,
                FirmwareColumns.filesToUpdateColumn,
                FirmwareColumns.timeFrameColumn
        };

        FirmwareUpdateRequest update = null;
        Cursor cursor = database.query(TableNames.firmwarePropertiesTable, columns, selection, deviceIDArgs, null, null, sortOrder);
        if(cursor == null){
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToRead );
        }

        try{
            if(cursor.moveToFirst()){
                update = new FirmwareUpdateRequest(
                    cursor.getString(cursor.getColumnIndex(FirmwareColumns.deviceIdColumn)),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.updateAvailableDateColumn)),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.updateRequiredColumn)).equals("true"),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.updateIncompleteColumn)).equals("true"),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.updateCompleteColumn)).equals("true"),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.lastAttemptedUpdateTimeColumn)),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.lastSuccessfulUpdateTimeColumn)),
                        cursor.getString(cursor.getColumnIndex(FirmwareColumns.filesToUpdateColumn)),
                        cursor.getInt(cursor.getColumnIndex(FirmwareColumns.timeFrameColumn))
                );
            }
        }
        finally {
            cursor.close();
        }

        return update;
    }

    /**
     * Rewrites every column of the device's row, including device_id with the same value. Runs on
     * the given connection, so it can join a caller's transaction.
     */
    FirmwareUpdateRequest updateFirmwareRequest(SQLiteDatabase db, FirmwareUpdateRequest update) throws ChipDnaMobileException {
        db.beginTransaction();
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put(FirmwareColumns.deviceIdColumn, update.getDeviceID());

            contentValues.put(FirmwareColumns.updateAvailableDateColumn, update.getUpdateAvailableDate());

            contentValues.put(FirmwareColumns.updateRequiredColumn, (update.getUpdateRequired() ? "true" : "false"));
            contentValues.put(FirmwareColumns.updateIncompleteColumn, (update.getUpdateIncomplete() ? "true" : "false"));
            contentValues.put(FirmwareColumns.updateCompleteColumn, (update.getUpdateComplete() ? "true" : "false"));

            contentValues.put(FirmwareColumns.lastAttemptedUpdateTimeColumn, update.getLastAttemptedDateTime());
            contentValues.put(FirmwareColumns.lastSuccessfulUpdateTimeColumn, update.getLastSuccessfulDateTime());
            contentValues.put(FirmwareColumns.filesToUpdateColumn, update.getFileRequiringUpdate());
            contentValues.put(FirmwareColumns.timeFrameColumn, update.getTimeFrame());

            long id = db.update(TableNames.firmwarePropertiesTable, contentValues, FirmwareColumns.deviceIdColumn + "=?", new String[]{update.getDeviceID() + ""});
            if (id == -1L) {
                throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return update;
    }

    FirmwareUpdateRequest updateFirmwareRequest(FirmwareUpdateRequest update) throws ChipDnaMobileException {
        return updateFirmwareRequest(database, update);
    }

    void deleteFirmwareRequest(FirmwareUpdateRequest update) throws ChipDnaMobileException {
        // Deletes the device's row. A device with no row deletes nothing and does not throw.
        long id = database.delete(TableNames.firmwarePropertiesTable, FirmwareColumns.deviceIdColumn + "=?", new String[]{update.getDeviceID() + ""});
        if( id == -1L ) {
            throw new ChipDnaMobileException( ChipDnaMobileErrorCode.FailedToWrite );
        }
    }
}
