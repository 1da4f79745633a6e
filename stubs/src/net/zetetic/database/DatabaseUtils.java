/*
 * Stand-in for the SQLCipher library's net.zetetic.database.DatabaseUtils (its native library does
 * not load on the build's JVM): the members the project calls, as android.database.DatabaseUtils
 * does them.
 */
package net.zetetic.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class DatabaseUtils {

    /** The first column of the first row; SQLiteDoneException when there is no row. */
    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        try (Cursor cursor = db.rawQuery(query, selectionArgs)) {
            if (!cursor.moveToFirst()) {
                throw new SQLiteDoneException();
            }
            return cursor.getLong(0);
        }
    }

    /** The first column of the first row; SQLiteDoneException when there is no row. */
    public static String stringForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        try (Cursor cursor = db.rawQuery(query, selectionArgs)) {
            if (!cursor.moveToFirst()) {
                throw new SQLiteDoneException();
            }
            return cursor.getString(0);
        }
    }

    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
