/*
 * Keeps encoded payloads in a local SQLite table. insert adds a row, getRowIds lists row IDs
 * oldest first, find reads one row by rowid and delete removes one. Each method calls openDatabase
 * first, so it reopens a handle that was closed. The table declares no ID column, so rows are
 * keyed by SQLite's implicit rowid.
 */
package jp.co.privonia.sdk.dmp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

class PayloadStore {
    private DbHelper dbHelper;
    private SQLiteDatabase database;

    PayloadStore(Context context) {
        dbHelper = new DbHelper(context);
        openDatabase();
    }

    /**
     * Synchronized so that two threads cannot both open a new handle at the same moment.
     */
    private synchronized void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Column positions follow PAYLOAD_COLUMNS: rowid, created_at, type, data.
     */
    private PayloadRequest.StoredPayload readPayload(Cursor cursor) {
        return new PayloadRequest.StoredPayload(
            cursor.getLong(0),
            cursor.getLong(1),
            cursor.getString(2),
            cursor.getString(3)
        );
    }

    public void insert(PayloadRequest.StoredPayload payload) {
        openDatabase();

        database.beginTransaction();
        try {
            long insertId = database.insert("payloads", null, toContentValues(payload));
            // Commits only when the insert succeeded; SQLiteDatabase.insert returns -1 on error,
            // and endTransaction then rolls the transaction back.
            if (insertId != -1) { database.setTransactionSuccessful(); }
        } finally {
            database.endTransaction();
        }
    }

    public ContentValues toContentValues(PayloadRequest.StoredPayload payload) {
        ContentValues values = new ContentValues();

        values.put(Columns.CREATED_AT, payload.getCreatedAt());
        values.put(Columns.TYPE, payload.getType());
        values.put(Columns.DATA, payload.getData());

        return values;
    }

    public void delete(Long rowId) {
        openDatabase();

        database.beginTransaction();
        try {
            String[] args = new String[] { String.valueOf(rowId) };
            int deleted = database.delete("payloads", "rowid=?", args);
            // Commits only when exactly one row matched; deleting an unknown rowid changes
            // nothing.
            if (deleted == 1) { database.setTransactionSuccessful(); }
        } finally {
            database.endTransaction();
        }
    }

    public PayloadRequest.StoredPayload find(long rowId) {
        openDatabase();

        Cursor cursor = database.query(
            "payloads", Columns.PAYLOAD_COLUMNS, "rowid=?",
            new String[] {String.valueOf(rowId)}, null, null, null, null
        );

        try {
            // rowid is unique, so at most one row can match; the method returns null when none
            // does.
            if (cursor.moveToNext()) {
                return readPayload(cursor);
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    public List<Long> getRowIds() {
        openDatabase();

        // The empty selection matches every row, and rows come back in ascending created_at order,
        // oldest first. Rows created in the same second come back in no fixed order among
        // themselves.
        Cursor cursor = database.query(
            "payloads", Columns.ROW_ID_COLUMNS,
            "", null, null, null, Columns.CREATED_AT, null
        );

        List<Long> result = new ArrayList<Long>();

        try {
            while (cursor.moveToNext()) {
                // Only the first column, the rowid, is read.
                result.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    private class DbHelper extends SQLiteOpenHelper {
        private DbHelper(Context context) {
            // Database version 1; raising it runs onUpgrade, which drops and recreates the table
            // and so discards every stored row.
            super(context, "jp.co.privonia.sdk.dmp.tracker.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS payloads (" +
                    "created_at INTEGER NOT NULL, type TEXT NOT NULL," +
                    " data TEXT NOT NULL" +
                ")"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table and creates it again, so an upgrade keeps no stored payloads.
            db.execSQL("DROP TABLE IF EXISTS payloads");
            onCreate(db);
        }
    }

    static class Columns {
        /**
         * SQLite's implicit row key; no column by this name is declared in the table.
         */
        public static final String ID = "rowid";

        public static final String CREATED_AT = "created_at";
        public static final String TYPE = "type";
        public static final String DATA = "data";

        static final String[] PAYLOAD_COLUMNS = new String[] {
            ID, CREATED_AT, TYPE, DATA
        };

        static final String[] ROW_ID_COLUMNS = new String[] {
            ID, CREATED_AT, TYPE, DATA
        };
    }
}
