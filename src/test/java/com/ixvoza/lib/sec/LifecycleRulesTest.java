/*
 * Unit tests of LifecycleCache, ConfigurationCache and database housekeeping, each run with a new
 * LifecycleCache on the shared context from SecLibTestSupport. Remote configuration is supplied as
 * real Response objects, built from a 200 reply with a Cache-Control header and a JSON links body
 * keyed by the two relation URLs. The tests check only what can be seen from outside: return
 * flags, thrown actions and durations, and stored rows.
 */
package com.ixvoza.lib.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixvoza.lib.sec.cache.ConfigurationCache;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.interfaces.Response;
import com.ixvoza.lib.sec.network.SecProtocolException;
import com.ixvoza.lib.sec.persistence.tables.LogsTable;

import android.database.sqlite.SQLiteDatabase;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: throttle, user latch, sleep, weekly limits, remote configuration, housekeeping. */
public class LifecycleRulesTest extends SecLibTestSupport {
  /**
   * These relation keys are the keys of the links document; the href under each is the URL the
   * cache hands out.
   */
  private static final String SUBMIT = "http://a42.ixvoza.com/rels/sec/submit-events";
  private static final String ANONYMOUS = "http://a42.ixvoza.com/rels/sec/submit-events-anonymously";

  private LifecycleCache cache;

  @Before
  public void newCache() {
    cache = new LifecycleCache(context);
  }

  /**
   * Passing through Response puts the body in a buffered entity, the same form SecProtocol
   * returns.
   */
  private static Response response(final String cacheControl, final String body) throws Exception {
    final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
    response.setHeader("Cache-Control", cacheControl);
    response.setEntity(new StringEntity(body));
    return new Response(response);
  }

  private static String links(final String submit, final String anonymous) {
    return "{\"links\":{\"" + SUBMIT + "\":{\"href\":\"" + submit + "\"},\"" + ANONYMOUS + "\":{\"href\":\""
        + anonymous + "\"}}}";
  }

  @Test
  public void aDuplicationKeyIsThrottledUntilItsPeriodEnds() throws Exception {
    // An event with no duplication key is not throttled; the keyed call after it records a 60000
    // ms window for "k".
    assertFalse(cache.throttleEvent(Event.clientEvent("a", null, null)));
    assertFalse(cache.throttleEvent(Event.clientEvent("a", null, null).setDuplicationPeriod("k", 60000)));
    // This is throttled because the 60 s window from the previous "k" call is still running, even
    // though this event asks for only 1 ms.
    assertTrue(cache.throttleEvent(Event.clientEvent("a", null, null).setDuplicationPeriod("k", 1)));
    assertFalse(cache.throttleEvent(Event.clientEvent("a", null, null).setDuplicationPeriod("other", 50)));
    // Sleeping 60 ms outlasts the 50 ms window for "other", so the repeat is accepted again.
    Thread.sleep(60);
    assertFalse(cache.throttleEvent(Event.clientEvent("a", null, null).setDuplicationPeriod("other", 50)));
  }

  @Test
  public void theUserLatchKeepsKeysAndReportsOnlyAChangedValue() {
    // Setting a key for the first time is not reported as a change. The colon and comma are
    // removed from the value, giving "msisdn:123".
    assertFalse(cache.setUser("msisdn", "1:2,3"));
    assertEquals("msisdn:123", cache.getUser());
    assertFalse(cache.setUser("msisdn", "123"));
    assertFalse(cache.setUser("email", "a@b"));
    // A blank key and a null value are both ignored, so the user still holds exactly the msisdn
    // and email entries.
    assertFalse(cache.setUser(" ", "x"));
    assertFalse(cache.setUser("email", null));
    assertTrue(cache.getUser().contains("msisdn:123") && cache.getUser().contains("email:a@b"));

    // Only a new value for an existing key returns true, and the user then holds just that one
    // entry.
    assertTrue(cache.setUser("email", "c@d"));
    assertEquals("email:c@d", cache.getUser());
  }

  @Test
  public void sleepLastsUntilTheWakeUpTime() {
    assertFalse(cache.isSleeping());
    // Durations count from now. The negative one puts the wake-up time in the past, so sleep ends
    // and the reason reads "Sleep time over".
    cache.setSleepState(60000L, "server busy");
    assertTrue(cache.isSleeping());
    assertEquals("server busy", cache.getSleepStateReason());

    cache.setSleepState(-1000L, "over");
    assertFalse(cache.isSleeping());
    assertEquals("Sleep time over", cache.getSleepStateReason());
  }

  @Test
  public void weeklyLimitsSleepForTheRestOfTheWeek() throws Exception {
    // This fills the weekly event count exactly to the maximum. One more event throws SLEEP for
    // what is left of the TIME_FRAME window, checked to within one minute.
    cache.incrementEvents(Settings.MAX_NUMBER_OF_EVENTS);
    final SecProtocolException events = assertThrows(SecProtocolException.class, () -> cache.incrementEvents(1));
    assertEquals(SecProtocolException.Action.SLEEP, events.getAction());
    assertTrue(events.getDuration() > Settings.TIME_FRAME - 60000 && events.getDuration() <= Settings.TIME_FRAME);

    for (int i = 0; i < Settings.MAX_NUMBER_OF_EXCEPTIONS; i++) {
      cache.incrementExceptions();
    }
    assertThrows(SecProtocolException.class, () -> cache.incrementExceptions());

    // Each accepted remote configuration counts as a reset, so the call after MAX_NUMBER_OF_RESETS
    // throws.
    for (int i = 0; i < Settings.MAX_NUMBER_OF_RESETS; i++) {
      cache.setRemoteConfig(response("max-age=60", links("https://s", "https://a")));
    }
    assertThrows(SecProtocolException.class,
        () -> cache.setRemoteConfig(response("max-age=60", links("https://s", "https://a"))));
  }

  @Test
  public void theRetryDelayDoublesUntilReset() {
    // Each call returns the current delay and doubles the next one: MIN, then 2×MIN, then 4×MIN,
    // until resetRetryDelay starts again from MIN.
    assertEquals(Settings.MIN_RETRY_DELAY, cache.getRetryDelay());
    assertEquals(2 * Settings.MIN_RETRY_DELAY, cache.getRetryDelay());
    assertEquals(4 * Settings.MIN_RETRY_DELAY, cache.getRetryDelay());
    cache.resetRetryDelay();
    assertEquals(Settings.MIN_RETRY_DELAY, cache.getRetryDelay());
  }

  @Test
  public void theRemoteConfigurationChoosesTheSubmitUrlByUser() throws Exception {
    assertTrue(cache.isRemoteConfigRequired());
    cache.setRemoteConfig(response("max-age=60", links("https://s", "https://a")));
    assertFalse(cache.isRemoteConfigRequired());
    // A known user gets the submit href and a null user gets the anonymous href; enrichment is
    // required only in the anonymous case.
    assertEquals("https://s", cache.getUrl("msisdn:1"));
    assertEquals("https://a", cache.getUrl(null));
    assertFalse(cache.isEnrichmentRequired("msisdn:1"));
    assertTrue(cache.isEnrichmentRequired(null));

    // A blank anonymous href marks the configuration as needed again, and getUrl(null) then throws
    // WAIT with a duration of -1.
    cache.setRemoteConfig(response("max-age=60", links("https://s", " ")));
    assertTrue(cache.isRemoteConfigRequired());
    final SecProtocolException anonymous = assertThrows(SecProtocolException.class, () -> cache.getUrl(null));
    assertEquals(SecProtocolException.Action.WAIT, anonymous.getAction());
    assertEquals(Long.valueOf(-1), anonymous.getDuration());

    // A body without links is rejected with SLEEP for 60000 ms, the same span as the 60 s max-age
    // sent.
    final SecProtocolException noLinks =
        assertThrows(SecProtocolException.class, () -> cache.setRemoteConfig(response("max-age=60", "{}")));
    assertEquals(SecProtocolException.Action.SLEEP, noLinks.getAction());
    assertEquals(Long.valueOf(60000), noLinks.getDuration());

    // After reset, even a known user gets no URL.
    cache.reset();
    assertThrows(SecProtocolException.class, () -> cache.getUrl("msisdn:1"));
  }

  @Test
  public void theConfigurationCacheDetectsAnUpgrade() {
    final ConfigurationCache configurations = new ConfigurationCache(context);
    // The client version reads "name[code]". isUpgrade returns null before setup and for an
    // unchanged version; otherwise it returns the stored earlier version.
    final Configuration first = new Configuration("android:app", "1.0[1]", Configuration.Env.PROD, true, false);
    assertFalse(configurations.isSetup());
    assertNull(configurations.isUpgrade(first));

    configurations.setConfiguration(first);
    assertNull(configurations.isUpgrade(first));
    assertEquals("1.0[1]",
        configurations.isUpgrade(new Configuration("android:app", "1.1[2]", Configuration.Env.PROD, true, false)));
    assertEquals(Configuration.Env.PROD, configurations.getConfiguration().getEnvironment());
  }

  @Test
  public void housekeepingDropsEventsOverTenDaysAndKeepsTheNewestThousand() {
    final SQLiteDatabase db = database().getWritableDatabase();
    final long now = System.currentTimeMillis();
    db.beginTransaction();
    // One row 11 days old (11 × 24 × 3600 × 1000 ms) is added to MAX+5 current rows. Housekeeping
    // drops it by age and then trims the five oldest current rows, so the first row left is "5".
    LogsTable.insert(db, now - 11 * 24 * 3600 * 1000L, "{\"n\":\"old\"}");
    for (int i = 0; i < Settings.MAX_EVENTS_IN_DATABASE + 5; i++) {
      LogsTable.insert(db, now, "{\"n\":\"" + i + "\"}");
    }
    db.setTransactionSuccessful();
    db.endTransaction();

    database().houseKeeping();

    final com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent[] left = stored(null);
    assertEquals(Settings.MAX_EVENTS_IN_DATABASE, left.length);
    assertEquals("5", left[0].payload.get("n"));
  }
}
