/*
 * One stored event row: row id, timestamp and decoded payload.
 */
package com.ixvoza.lib.sec.persistence.datatypes;

import java.util.Map;

public final class PersistedEvent {

    public long _id;
    public long timestamp;
    public Map<String, String> payload;
}
