/*
 * Keeps logged events in one SQLite table and hands each operation to LogsTable's static methods
 * on a readable or writable connection. logEvent stores a timestamp and a JSON payload with no
 * user. setUser later stamps every row that still has no user, so it applies to all events logged
 * since the last setUser call. getLogs and getOldLogs return batches oldest first by row id,
 * deletePersistedEvents removes them by id, and houseKeeping trims the table by age and then by
 * count.
 */
package com.ixvoza.lib.sec.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.Settings;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.persistence.tables.LogsTable;
import com.ixvoza.lib.sec.utils.JsonUtils;

public final class DatabaseHelper extends SQLiteOpenHelper implements IDatabase {

    public static final String DATABASE_NAME = "seclib_events.db";

    /**
     * SQLiteOpenHelper compares this with the stored version and calls onUpgrade when it is
     * higher; a fresh install goes straight to onCreate, which already includes the USER column.
     */
    private static final int VERSION = 2;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        LogsTable.create(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only the 1-to-2 step is handled; any other version pair leaves the schema unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            LogsTable.upgrade1to2(database);
        }
    }

    @Override
    public synchronized void logEvent(Event event) {
        SQLiteDatabase database = getWritableDatabase();
        // The payload map is stored as JSON text, and getLogs parses it back into a map; USER
        // stays null until setUser runs.
        LogsTable.insert(database, event.getTimestamp(), JsonUtils.mapToJsonString(event.getPayload()));
    }

    @Override
    public void setUser(String user) {
        // A null user is stored as the text "Unknown", so after this call no existing row has a
        // null user, and getLogs(null, ...) matches only events logged later.
        if (user != null) {
            LogsTable.setUser(getReadableDatabase(), user);
        } else {
            LogsTable.setUser(getReadableDatabase(), "Unknown");
        }
    }

    @Override
    public String[] getUsers() {
        return LogsTable.getUsers(getReadableDatabase());
    }

    @Override
    public PersistedEvent[] getLogs(String user, int limit) {
        // Returns at most limit rows ordered by _id, and returns null rather than an empty array
        // when nothing matches.
        return LogsTable.getLogs(getReadableDatabase(), user, limit);
    }

    @Override
    public PersistedEvent[] getOldLogs(long age, int limit) {
        // age is measured back from the current time: with now at 10,000,000 and age 3,600,000,
        // only rows with timestamps below 6,400,000 are returned.
        return LogsTable.getOldLogs(getReadableDatabase(), age, limit);
    }

    @Override
    public synchronized void deletePersistedEvents(PersistedEvent[] persistedEvents) {
        SQLiteDatabase database = getWritableDatabase();
        LogsTable.deletePersistedEvents(database, persistedEvents);
    }

    @Override
    public void deleteAllLogs() {
        SQLiteDatabase database = getWritableDatabase();
        LogsTable.deleteAll(database);
    }

    /**
     * If 1,200 rows remain after the age pass, deleteOldest removes the 200 with the lowest ids;
     * when the count is at or under the cap, it deletes zero rows.
     */
    @Override
    public void houseKeeping() {
        // Age-based deletion runs first, so the 1000-row cap then counts only the rows under ten
        // days old.
        SQLiteDatabase database = getWritableDatabase();
        // Delete events occurred more than 10 days ago
        LogsTable.deleteOlderThan(database, SystemTime.currentTimeMillis() - Settings.MAX_EVENT_AGE);
        // Delete oldest events if there are more than 1000 events in LogsTable
        LogsTable.deleteOldest(database, Settings.MAX_EVENTS_IN_DATABASE);
    }

    @Override
    public void preSetup() {
        // Opens (and creates or upgrades, if needed) the database ahead of use
        getWritableDatabase();
    }
}
