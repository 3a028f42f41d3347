package com.ixvoza.lib.sec.persistence.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.utils.CloseUtils;
import com.ixvoza.lib.sec.utils.JsonUtils;
import com.ixvoza.lib.sec.utils.LogUtils;

/**
 * This class manages SQLite table TABLE_NAME
 */
public final class LogsTable {

    private static final String TABLE_NAME = "LogsTable";

    /**
     * The threshold is bound as text, but TIMESTAMP's INTEGER affinity makes SQLite compare it as
     * a number.
     */
    private static final String SQL_QUERY_WHERE_OLDER_THAN =
            Columns._id + " IN (" +
                    "SELECT " + Columns._id + " FROM " + TABLE_NAME + " WHERE " + Columns.TIMESTAMP + " < ?)";

    /**
     * Lowest _id means oldest insert, because AUTOINCREMENT ids only grow and are never reused.
     */
    private static final String SQL_QUERY_WHERE_OLDEST_ROWS =
            Columns._id + " IN (" +
                    "SELECT " + Columns._id + " FROM " + TABLE_NAME +
                    " ORDER BY " + Columns._id + " LIMIT ?)";

    /**
     * Order must match the Columns ordinals, since rows are read back by ordinal. USER is left
     * out, so it must stay the last constant.
     */
    private static final String[] COLUMNS = new String[]{
            Columns._id.toString(),
            Columns.TIMESTAMP.toString(),
            Columns.PAYLOAD.toString()
    };

    /**
     * Enumerates columns in TABLE_NAME
     */
    private enum Columns {
        /**
         * INTEGER
         */
        _id,

        /**
         * INTEGER Time of the event in milliseconds since January 1, 1970, 00:00:00.
         */
        TIMESTAMP,

        /**
         * TEXT Attribute map in JSON format
         */
        PAYLOAD,

        /**
         * TEXT User the event belongs to
         */
        USER
    }

    private LogsTable() {

    }



    /**
     * @param database database
     * @return TRUE on success
     */
    public static boolean create(SQLiteDatabase database) {
        // Failure is only logged and reported by the return value; no exception leaves this
        // method.
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        // AUTOINCREMENT keeps ids rising and never reused, which the oldest-first ordering and
        // deletion rely on.
        sql.append(Columns._id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(Columns.TIMESTAMP).append(" INTEGER, ");
        sql.append(Columns.PAYLOAD).append(" TEXT, ");
        sql.append(Columns.USER).append(" TEXT");
        sql.append("); ");
        try {
            database.execSQL(sql.toString());
            return true;
        } catch (SQLException exception) {
            LogUtils.e("SQLException", exception);
        }
        return false;
    }

    /**
     * Adds the USER column
     *
     * @param database database
     */
    public static void upgrade1to2(SQLiteDatabase database) {
        // Rows from version 1 get NULL in the new column, so a later setUser assigns them.
        database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.USER + " TEXT");
    }

    /**
     * @param database database
     * @param timestamp timestamp
     * @param payload payload
     * @return true if the insertion succeeded.
     */
    public static boolean insert(SQLiteDatabase database, long timestamp, String payload) {
        // Null arguments throw instead of returning false.
        if (database == null) {
            throw new IllegalArgumentException("database must not be NULL");
        }
        if (payload == null) {
            throw new IllegalArgumentException("payload must not be NULL");
        }
        LogUtils.v("LogsTable.create() timestamp[" + timestamp + "] payload[" + payload + "]");
        ContentValues values = new ContentValues();
        // USER is not set here; new rows stay NULL until setUser assigns them.
        values.put(Columns.TIMESTAMP.toString(), timestamp);
        values.put(Columns.PAYLOAD.toString(), payload);
        try {
            long result = database.insertOrThrow(TABLE_NAME, null, values);
            // insertOrThrow reports failure by exception; the -1 check covers a failed insert that
            // returns no exception.
            if (result != -1) {
                return true;
            }
        } catch (SQLException exception) {
            LogUtils.e("SQLException", exception);
        }
        return false;
    }


    /**
     * Deletes logs by id
     *
     * @param database database
     * @param persistedEvents logs to delete
     * @return boolean TRUE on success, FALSE otherwise
     */
    public static boolean deletePersistedEvents(SQLiteDatabase database, PersistedEvent[] persistedEvents) {
        // A null array or a null element throws NullPointerException.
        StringBuilder persistedEventIds = new StringBuilder();
        for (PersistedEvent persistedEvent : persistedEvents) {
            if (persistedEventIds.length() != 0) {
                persistedEventIds.append(", ");
            }
            persistedEventIds.append(persistedEvent._id);
        }
        // Ids 3, 7 and 9 give "_id IN (3, 7, 9)".
        String selection = Columns._id + " IN (" + persistedEventIds + ")";
        int rows = database.delete(TABLE_NAME, selection, null);
        LogUtils.d("LogsTable.deleteById() Deleted[" + rows + "] row(s)");
        // False also when none of the ids were still present.
        return rows > 0;
    }

    /**
     * @param database database
     * @param time timestamp threshold in milliseconds
     * @return TRUE if any rows were deleted.
     */
    public static boolean deleteOlderThan(SQLiteDatabase database, long time) {
        String[] args = new String[]{String.valueOf(time)};
        int rows = database.delete(TABLE_NAME, SQL_QUERY_WHERE_OLDER_THAN, args);
        LogUtils.d("LogsTable.deleteOlderThan() Deleted [" + rows + "] row(s) older than [" + time + "]");
        return rows > 0;
    }

    /**
     * @param database database
     * @param number the upper limit of how many rows to keep
     */
    public static void deleteOldest(SQLiteDatabase database, long number) {
        long db_rows = DatabaseUtils.queryNumEntries(database, TABLE_NAME);
        // With 1200 rows and a limit of 1000, 200 are deleted; with 800 rows it is 0. Clamping
        // matters because a negative SQLite LIMIT means no limit and would delete every row.
        long to_be_deleted = Math.max(0, db_rows - number);
        String[] args = new String[]{String.valueOf(to_be_deleted)};
        database.delete(TABLE_NAME, SQL_QUERY_WHERE_OLDEST_ROWS, args);
        LogUtils.d("LogsTable.deleteOldest() Deleted the [" + to_be_deleted + "] oldest row(s),");
    }

    /**
     * @param database database
     */
    public static void deleteAll(SQLiteDatabase database) {
        database.delete(TABLE_NAME, null, null);
        LogUtils.d("LogsTable.database() Deleted all rows in database");
    }

    /**
     * Assigns the user to all events that have no user yet
     *
     * @param database database
     * @param user user
     */
    public static void setUser(SQLiteDatabase database, String user) {
        ContentValues values = new ContentValues();
        values.put(Columns.USER.toString(), user);
        // Only rows without a user change; rows already assigned keep their user.
        database.update(TABLE_NAME, values, Columns.USER + " IS NULL", null);
    }

    /**
     * Retrieve a list of user names known by the database
     *
     * @param database database
     */
    public static String[] getUsers(SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            // Grouping by USER gives one row per distinct user, and NULL users are excluded.
            // Returns an empty array, not null, when there are none.
            cursor = database.query(
                    TABLE_NAME,
                    new String[]{Columns.USER.toString()},
                    Columns.USER + " IS NOT NULL",
                    null,
                    Columns.USER.toString(),
                    null,
                    null,
                    null);
            String retval[] = new String[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                retval[i++] = cursor.getString(0);
            }
            return retval;
        } finally {
            CloseUtils.close(cursor);
        }
    }

    /**
     * @param database   database
     * @param user retrieve events for this user. Could also be <code>null</code> to retrieve events not associated with a user
     * @param quantity maximum number of events to return
     * @return `quantity` number of oldest events of the given user, if any, otherwise null
     */
    public static PersistedEvent[] getLogs(SQLiteDatabase database, String user, int quantity) {
        Cursor cursor = null;
        try {
            String selection;
            String[] args;
            // NULL never matches "= ?", so unassigned events need IS NULL instead.
            if (user == null) {
                selection = Columns.USER + " IS NULL";
                args = null;
            } else {
                selection = Columns.USER + " = ?";
                args = new String[]{user};
            }
            // Ascending _id returns the oldest events first. A quantity of 0 yields no rows and so
            // null; a negative quantity removes the limit.
            cursor = database.query(TABLE_NAME, COLUMNS, selection, args, null, null, Columns._id.toString(), String.valueOf(quantity));
            if (cursor.getCount() > 0) {
                PersistedEvent[] persistedEvents = new PersistedEvent[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    PersistedEvent persistedEvent = new PersistedEvent();
                    // Reading by ordinal depends on COLUMNS listing _id, TIMESTAMP and PAYLOAD in
                    // that order.
                    persistedEvent._id = cursor.getLong(Columns._id.ordinal());
                    persistedEvent.timestamp = cursor.getLong(Columns.TIMESTAMP.ordinal());
                    persistedEvent.payload = JsonUtils.jsonStringToMap(cursor.getString(Columns.PAYLOAD.ordinal()));
                    persistedEvents[index++] = persistedEvent;
                }
                return persistedEvents;
            } else {
                return null;
            }
        } finally {
            CloseUtils.close(cursor);
        }
    }

    /**
     * @param database   database
     * @param age      return events in database older than `age`, in milliseconds
     * @param quantity maximum number of events to return
     * @return `quantity` number of oldest events, if any, otherwise null
     */
    public static PersistedEvent[] getOldLogs(SQLiteDatabase database, long age, int quantity) {
        Cursor cursor = null;
        try {
            // The cutoff is taken at call time. With an age of 3,600,000, only events more than
            // one hour old are returned.
            cursor = database.query(TABLE_NAME, COLUMNS,
                    Columns.TIMESTAMP + "<" + (SystemTime.currentTimeMillis() - age),
                    null, null, null, Columns._id.toString(), String.valueOf(quantity)
            );
            if (cursor.getCount() > 0) {
                PersistedEvent[] persistedEvents = new PersistedEvent[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    PersistedEvent persistedEvent = new PersistedEvent();
                    persistedEvent._id = cursor.getLong(Columns._id.ordinal());
                    persistedEvent.timestamp = cursor.getLong(Columns.TIMESTAMP.ordinal());
                    persistedEvent.payload = JsonUtils.jsonStringToMap(cursor.getString(Columns.PAYLOAD.ordinal()));
                    persistedEvents[index++] = persistedEvent;
                }
                return persistedEvents;
            } else {
                return null;
            }
        } finally {
            CloseUtils.close(cursor);
        }
    }

}
