/*
 * Keeps pending log entries in a single SQLite table and reads them back by SQLite rowid. Each
 * operation first reopens the database if it was closed. Inserts and deletes run in a transaction
 * that commits only when the expected number of rows changed. getLogIds returns rowids oldest
 * first, and the sender uses that order both to cap the table and to post.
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

class MessageLogStore {
    private SQLiteDatabase database;
    private DatabaseHelper helper;

    MessageLogStore(Context context) {
        helper = new DatabaseHelper(context);
        openDatabase();
    }

    /**
     * Synchronized so concurrent callers do not open two handles. The first getWritableDatabase
     * call also creates the table through onCreate.
     */
    private synchronized void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }

    void insertLog(int type, String data) {
        openDatabase();
        database.beginTransaction();
        try {
            ContentValues values = buildValues(type, data);
            long rowId = database.insert("messaging_log", null, values);
            // insert returns -1 on failure. The transaction then ends without the success flag and
            // is rolled back.
            if (rowId != -1) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    private ContentValues buildValues(int type, String data) {
        ContentValues values = new ContentValues();
        // Milliseconds since the epoch. This is the sort key for getLogIds.
        long createdAt = new Date().getTime();
        values.put("created_at", createdAt);
        values.put("type", type);
        values.put("data", data);
        return values;
    }

    void deleteLog(Long id) {
        openDatabase();
        database.beginTransaction();
        try {
            int rows = database.delete("messaging_log", "rowid=?", new String[]{String.valueOf(id)});
            // Commits only when exactly one row was removed. An ID that is already gone deletes
            // nothing and commits nothing.
            if (rows == 1) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    Pair<Integer, String> getLog(long id) {
        openDatabase();
        // rowid is SQLite's implicit column. The table does not declare it, but it can still be
        // selected and matched by name.
        Cursor cursor = database.query("messaging_log", Columns.ENTRY_COLUMNS, "rowid=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        try {
            // rowid is unique, so at most one row matches and the first is returned. An unknown ID
            // falls through to null.
            while (cursor.moveToNext()) {
                return readEntry(cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    private Pair<Integer, String> readEntry(final Cursor cursor) {
        // Indexes follow ENTRY_COLUMNS: 0 rowid, 1 created_at, 2 type, 3 data.
        int type = cursor.getInt(2);
        String data = cursor.getString(3);
        return new Pair<>(type, data);
    }

    List<Long> getLogIds() {
        openDatabase();
        Cursor cursor = database.query("messaging_log", Columns.ENTRY_LIST_COLUMNS,
                "", null, null, null, "created_at", null);

        List<Long> ids = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // Column 0 is rowid.
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        private final static String DB_NAME = "jp.co.privonia.sdk.messaging.db";
        private final static int DB_VERSION = 1;

        private DatabaseHelper(final Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS messaging_log "
                    + "(created_at INTEGER NOT NULL, type INTEGER NOT NULL, data TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // An upgrade drops the table and recreates it empty, so any entries not yet sent are
            // lost.
            db.execSQL("DROP TABLE IF EXISTS messaging_log");
            db.execSQL("CREATE TABLE IF NOT EXISTS messaging_log "
                    + "(created_at INTEGER NOT NULL, type INTEGER NOT NULL, data TEXT NOT NULL)");
        }
    }

    private static class Columns {
        static final String[] ENTRY_COLUMNS = {
                "rowid", "created_at", "type", "data"
        };

        static final String[] ENTRY_LIST_COLUMNS = {
                "rowid", "created_at", "type", "data"
        };
    }
}
