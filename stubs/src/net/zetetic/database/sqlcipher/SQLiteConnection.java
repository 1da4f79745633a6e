/*
 * Stand-in for the SQLCipher library's connection as its hooks see it: statements run on the
 * android.database.sqlite database underneath (SQLCipher's own PRAGMAs are ignored by SQLite).
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.os.CancellationSignal;

public class SQLiteConnection {
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execute(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        executeRaw(sql, bindArgs, cancellationSignal);
    }

    public void executeRaw(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        String[] args = null;
        if (bindArgs != null) {
            args = new String[bindArgs.length];
            for (int i = 0; i < bindArgs.length; i++) {
                args[i] = bindArgs[i] == null ? null : bindArgs[i].toString();
            }
        }
        // rawQuery runs any statement, PRAGMAs included, and reports the rows they give.
        Cursor cursor = db.rawQuery(sql, args, cancellationSignal);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
