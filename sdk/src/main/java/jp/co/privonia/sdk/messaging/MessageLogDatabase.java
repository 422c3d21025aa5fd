/*
 * Stores SDK log entries, each a type code and a text payload with a creation time, in a local
 * SQLite table and reads them back by row ID. Every public method first reopens the database if it
 * was closed, then works on the shared connection; writes run in a transaction that is committed
 * only when the statement affected the expected rows. The table declares no key column, so
 * SQLite's implicit rowid is the entry ID callers pass around.
 */
package jp.co.privonia.sdk.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class MessageLogDatabase {
    private MessageLogDatabase.LogOpenHelper helper;
    private SQLiteDatabase database;

    MessageLogDatabase(Context context) {
        helper = new MessageLogDatabase.LogOpenHelper(context);
        openDatabase();
    }

    /**
     * synchronized so concurrent callers don't both open the connection; the check skips reopening
     * while the current one is open.
     */
    private synchronized void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }

    private ContentValues buildValues(int type, String data) {
        ContentValues values = new ContentValues();
        // Creation time in milliseconds since the epoch; getAllLogIds orders by it.
        values.put("created_at", (new Date()).getTime());
        values.put("type", type);
        values.put("data", data);
        return values;
    }

    private Pair<Integer, String> toEntry(Cursor cursor) {
        // Indexes 2 and 3 are type and data in the four-column projection used by getLogById.
        return new Pair<>(cursor.getInt(2), cursor.getString(3));
    }

    void insertLog(int type, String data) {
        openDatabase();
        database.beginTransaction();

        try {
            // insert returns -1 on failure; the transaction then ends without commit and nothing
            // is kept.
            if (database.insert("messaging_log", null, buildValues(type, data)) != -1L) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    void deleteLog(Long id) {
        openDatabase();
        database.beginTransaction();

        try {
            // Commits only when exactly one row matched; an unknown id deletes nothing.
            if (database.delete("messaging_log", "rowid=?", new String[]{String.valueOf(id)}) == 1) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    Pair<Integer, String> getLogById(long id) {
        openDatabase();
        Cursor cursor = database.query("messaging_log", MessageLogDatabase.LogColumns.logRowColumns, "rowid=?", new String[]{String.valueOf(id)}, null, null, null, null);

        try {
            if (cursor.moveToNext()) {
                return toEntry(cursor);
            }
        } finally {
            cursor.close();
        }

        // null when no row has that rowid.
        return null;
    }

    List<Long> getAllLogIds() {
        openDatabase();
        // An empty selection means all rows, oldest first, so IDs come back in creation order.
        Cursor cursor = database.query("messaging_log", MessageLogDatabase.LogColumns.logColumns, "", null, null, null, "created_at", null);
        List<Long> list = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                // Column 0 is the rowid.
                list.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    private static class LogColumns {
        static final String[] logRowColumns = new String[]{"rowid", "created_at", "type", "data"};
        static final String[] logColumns = new String[]{"rowid", "created_at", "type", "data"};
    }

    private class LogOpenHelper extends SQLiteOpenHelper {
        private LogOpenHelper(Context context) {
            // Schema version 1; raising it triggers onUpgrade.
            super(context, "jp.co.privonia.sdk.messaging.db", null, 1);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS messaging_log (created_at INTEGER NOT NULL, type INTEGER NOT NULL, data TEXT NOT NULL)");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table, so every stored entry is lost.
            db.execSQL("DROP TABLE IF EXISTS messaging_log");
            db.execSQL("CREATE TABLE IF NOT EXISTS messaging_log (created_at INTEGER NOT NULL, type INTEGER NOT NULL, data TEXT NOT NULL)");
        }
    }
}
