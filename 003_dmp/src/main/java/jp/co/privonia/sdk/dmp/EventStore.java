/*
 * Keeps event payloads in a SQLite table until they are deleted, and reads them back by rowid.
 * Each public method reopens the shared writable database if it is closed. Inserts and deletes run
 * in transactions that commit only when SQLite reports the expected result. getPayloadIds lists
 * rowids oldest first, getPayload loads one row, and deletePayload removes one.
 */
package jp.co.privonia.sdk.dmp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.sdk.dmp.EventPayload.StoredPayload;

class EventStore {
    static final String TABLE_PAYLOADS = "payloads";

    private PayloadDbHelper helper;
    /**
     * One writable handle, shared by all methods and reopened by openDatabase after a close.
     */
    private SQLiteDatabase database;

    EventStore(Context context) {
        helper = new PayloadDbHelper(context);
        openDatabase();
    }

    /**
     * Synchronized so two threads cannot both open a handle at the same moment.
     */
    private synchronized void openDatabase() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }

    public void insertPayload(StoredPayload payload) {
        openDatabase();

        database.beginTransaction();
        try {
            ContentValues values = toContentValues(payload);
            // insert returns -1 on failure; the transaction then ends without success and rolls
            // back.
            long result = database.insert(TABLE_PAYLOADS, null, values);
            if (result != -1) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The payload id is not written; SQLite assigns a new rowid.
     */
    public ContentValues toContentValues(StoredPayload payload) {
        ContentValues values = new ContentValues();
        values.put(PayloadColumns.CREATED_AT, payload.getCreatedAt());
        values.put(PayloadColumns.TYPE, payload.getType());
        values.put(PayloadColumns.DATA, payload.getData());
        return values;
    }

    public void deletePayload(Long id) {
        openDatabase();

        database.beginTransaction();
        try {
            String where = PayloadColumns.ID + "=?";
            String[] params = new String[]{ String.valueOf(id) };
            int result = database.delete(TABLE_PAYLOADS, where, params);
            // Commits only when exactly one row was removed; an unknown id deletes nothing and
            // nothing is committed.
            if (result == 1) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }
    }

    public StoredPayload getPayload(long id) {
        openDatabase();

        String selection = PayloadColumns.ID + "=?";
        String[] selectionArgs = { String.valueOf(id) };
        String[] columns = PayloadColumns.ALL_COLUMNS;
        // rowid has to be named in the column list because it is not a declared column of the
        // table.
        Cursor cursor = database.query(TABLE_PAYLOADS, columns, selection, selectionArgs, null, null, null, null);
        try {
            // Since rowid is unique there is at most one row; null is returned when the id does
            // not exist.
            if (cursor.moveToNext()) {
                return readPayload(cursor);
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    private StoredPayload readPayload(Cursor cursor) {
        // Indexes 0 to 3 follow the order of ALL_COLUMNS: rowid, created_at, type, data.
        long id = cursor.getLong(0);
        long createdAt = cursor.getLong(1);
        String type = cursor.getString(2);
        String data = cursor.getString(3);
        return new EventPayload.StoredPayload(id, createdAt, type, data);
    }

    public List<Long> getPayloadIds() {
        openDatabase();

        String selection = null;
        String[] selectionArgs = null;
        String[] columns = PayloadColumns.ID_COLUMNS;
        // Ascending by created_at in seconds; rows from the same second come back in no set order.
        String orderBy = PayloadColumns.CREATED_AT;
        Cursor cursor = database.query(TABLE_PAYLOADS, columns, selection, selectionArgs, null, null, orderBy, null);
        List<Long> ids = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                // Only the rowid in column 0 is read, even though all four columns are fetched.
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }

        return ids;
    }

    static class PayloadColumns {
        /**
         * SQLite's implicit integer key, used in place of a declared id column.
         */
        static final String ID = "rowid";
        static final String CREATED_AT = "created_at";
        static final String TYPE = "type";
        static final String DATA = "data";

        static final String[] ALL_COLUMNS = { ID, CREATED_AT, TYPE, DATA };
        static final String[] ID_COLUMNS = { ID, CREATED_AT, TYPE, DATA };
    }

    private class PayloadDbHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "jp.co.privonia.sdk.dmp.tracker.db";
        private static final int DATABASE_VERSION = 1;

        private PayloadDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops every queued payload, then recreates the empty table.
            dropTables(db);
            createTables(db);
        }

        private void createTables(SQLiteDatabase db) {
            StringBuilder sb;

            sb = new StringBuilder();
            // IF NOT EXISTS makes the create a no-op when the table is already there.
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_PAYLOADS).append(" (");
            sb.append(PayloadColumns.CREATED_AT).append(" INTEGER NOT NULL, ");

            // rowid is provided by SQLite, so it is not declared as a column.

            sb.append(PayloadColumns.TYPE).append(" TEXT NOT NULL, ");
            sb.append(PayloadColumns.DATA).append(" TEXT NOT NULL)");
            db.execSQL(sb.toString());
        }

        private void dropTables(SQLiteDatabase db) {
            StringBuilder sb;

            sb = new StringBuilder();
            sb.append("DROP TABLE IF EXISTS ").append(TABLE_PAYLOADS);
            db.execSQL(sb.toString());
        }
    }
}
