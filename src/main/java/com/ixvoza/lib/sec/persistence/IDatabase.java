/*
 * Contract for event storage: logging events, tagging them with a user, reading batches by user or
 * age, deleting them, trimming, opening ahead of use and closing.
 */
package com.ixvoza.lib.sec.persistence;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;

public interface IDatabase {

    /**
     * Stores an event in persistent storage
     *
     * @param event event
     */
    void logEvent(Event event);

    void setUser(String user);

    String[] getUsers();

    PersistedEvent[] getLogs(String user, int limit);

    PersistedEvent[] getOldLogs(long age, int limit);

    void deletePersistedEvents(PersistedEvent[] persistedEvents);

    void deleteAllLogs();

    void houseKeeping();

    void close();

    void preSetup();
}
