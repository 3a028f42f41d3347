/*
 * Builds the upload body: every field a configuration request sends, plus an "events" array
 * holding one JSON object per stored event payload, in the order of the array passed in.
 */
package com.ixvoza.lib.sec.network;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.service.Identifiers;
import com.ixvoza.lib.sec.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request carrying a batch of stored events, besides all that a {@link ConfigRequest} carries.
 */
public final class SecEventRequest extends ConfigRequest {
  private final PersistedEvent[] mEvents;

  public SecEventRequest(final PersistedEvent[] events, final Configuration configuration,
                         final Identifiers identifiers, final String user, final String region) {
    super(configuration, identifiers, user, region);
    mEvents = events;
  }

  @Override
  protected JSONObject toJsonObject() throws JSONException {
    final JSONArray events = new JSONArray();
    // The events array must not be null, since the loop walks it directly; an empty array still
    // sends an empty "events" list.
    for (final PersistedEvent event : mEvents) {
      events.put(JsonUtils.mapToJsonObject(event.payload));
    }
    // The parent's fields are built first and the array is attached to that same object, so the
    // inherited getBody() serialises both together.
    return super.toJsonObject().put("events", events);
  }
}
