/*
 * Drives SecLib end to end against an in-process HTTPS events backend: each test configures
 * connectivity with connect or disconnect, logs events, runs an upload, and then checks what the
 * backend received, what is left in the database, and the library's sleep and receiver state. The
 * backend is shared by the whole JVM, so the @Before method clears it, while the support class
 * resets SecLib's static manager. A failure queued with failNext applies only to whichever request
 * reaches the backend next.
 */
package com.ixvoza.lib.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.cache.QuickCache;
import com.ixvoza.lib.sec.network.ConfigRequest;
import com.ixvoza.lib.sec.network.SecProtocol;
import com.ixvoza.lib.sec.network.SecProtocolException;
import com.ixvoza.lib.sec.persistence.tables.LogsTable;
import com.ixvoza.lib.sec.receiver.ConnectivityReceiver;
import com.ixvoza.lib.sec.service.Identifiers;
import com.ixvoza.lib.sec.service.LoggerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.EventsBackend;

/** Jobs 4 and 6 to 11 against the events backend stand-in: request, upload, failures, flush, connectivity, switches. */
public class UploadTest extends SecLibTestSupport {
  /**
   * One instance per JVM: start returns the running server, so this field points at the same
   * backend in every test.
   */
  private EventsBackend backend;

  @Before
  public void startBackend() throws Exception {
    backend = EventsBackend.start("stubs/backend.p12", false);
    // Drops events, the configuration count and any pending failure left by an earlier test, so
    // each test's counts start at zero.
    backend.clear();
  }

  /** "action@user" of each event the backend received, in order. */
  private List<String> received() {
    // Each Received is one event, so a request carrying N events yields N entries that share its
    // request map; the user comes from the request, not the event, and prints as "null" when the
    // request has none.
    return backend.events().stream()
        .map(r -> r.payload().get("event-action") + "@" + r.request().get("user"))
        .collect(Collectors.toList());
  }

  private void log(final String action) {
    SecLib.logEvent(Event.clientEvent(action, null, null));
  }

  private int receiverState() {
    return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, ConnectivityReceiver.class));
  }

  /** Milliseconds until the library wakes up. */
  private long sleepLeft() {
    // Reads the wake-up time stored in the LifecycleCache preferences and subtracts now; when no
    // time is stored the -1 default makes the result a large negative number.
    return context.getSharedPreferences(LifecycleCache.PREFS_FILE, Context.MODE_PRIVATE).getLong("time", -1)
        - System.currentTimeMillis();
  }

  @Test
  public void blockingLogUploadSendsEachEventOnceUnderItsUser() {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    connect(ConnectivityManager.TYPE_MOBILE, "LTE", false);
    log("anonymous");
    SecLib.setUser("msisdn", "111");
    log("first-user");
    SecLib.setUser("msisdn", "222");
    for (int i = 0; i < 11; i++) {
      log("second-user");
    }
    LogsTable.insert(database().getWritableDatabase(), System.currentTimeMillis() - 6 * 24 * 3600 * 1000L,
        "{\"event-action\":\"old\"}");

    SecLib.blockingLogUpload();

    final List<String> expected = new ArrayList<String>(List.of("anonymous@msisdn:111",
        "first-user@msisdn:111", "old@Unknown"));
    for (int i = 0; i < 11; i++) {
      expected.add("second-user@msisdn:222");
    }
    assertEquals(expected, received());
    // Fourteen events are expected to arrive in four distinct request bodies; the test pins that
    // count but not how the events are split between requests.
    assertEquals(4, backend.events().stream().map(EventsBackend.Received::request).distinct().count());
    // The whole multi-request upload is expected to fetch the configuration only once.
    assertEquals(1, backend.configRequests());
    // No setRegion call in this test, so "XX" is the region the upload falls back to.
    assertEquals("XX", backend.events().get(0).request().get("region"));
    assertEquals(EventsBackend.PATH_SUBMIT, backend.events().get(0).path());
    // Success must empty both the unassigned events and the per-user archive.
    assertEquals(0, stored(null).length);
    assertEquals(0, database().getUsers().length);
  }

  @Test
  public void executeLogsTheAppsOwnRequestAsASignupEvent() throws Exception {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    final HttpPost post = new HttpPost("https://events.telemetry.example/?step=1&lang=en&q=100%25");
    post.setHeader("Accept", "application/json");
    post.setEntity(new StringEntity("{}"));

    final HttpResponse response = SecLibRequest.execute("signup", "events", new DefaultHttpClient(), post, null);

    assertEquals(200, response.getStatusLine().getStatusCode());
    // No user has been set, so the recorded request event is stored under the null user.
    final Map<String, String> payload = stored(null)[0].payload;
    assertEquals("request", payload.get("event-type"));
    assertEquals("signup", payload.get("event-description"));
    assertEquals("events", payload.get("x-vf-trace-destination"));
    assertEquals("HTTP", payload.get("request-protocol"));
    assertEquals("https://events.telemetry.example/?step=1&lang=en&q=100%25", payload.get("request-url"));
    assertEquals("/", payload.get("request-url-path"));
    assertEquals("en", payload.get("request-url-qs.lang"));
    // The query parameter lang is expected in the payload and q is expected to be absent.
    assertNull(payload.get("request-url-qs.q"));
    assertEquals("POST", payload.get("request-method"));
    assertEquals("application/json", payload.get("request-header.Accept"));
    assertEquals("200", payload.get("response-code"));
    assertTrue(Long.parseLong(payload.get("round-trip-time")) >= 0);
    assertEquals("max-age=86400", payload.get("response-header.Cache-control"));
    assertEquals(payload.get("x-vf-trace-transaction-id"), payload.get("x-vf-trace-usecase-id"));
  }

  @Test
  public void regionAndPackageNameGoWithTheUpload() {
    SecLib.init(context, Configuration.Env.REFERENCE, false, false);
    connect(ConnectivityManager.TYPE_MOBILE, "LTE", false);
    SecLib.setRegion("DE");
    SecLib.setPackageName(context, "com.example.shop");
    log("bought");

    SecLib.blockingLogUpload();

    // No setUser here, so the request carries no user and the event goes to the anonymous submit
    // path.
    assertEquals(List.of("bought@null"), received());
    assertEquals(EventsBackend.PATH_SUBMIT_ANONYMOUSLY, backend.events().get(0).path());
    assertEquals("DE", backend.events().get(0).request().get("region"));
    assertEquals("android:com.example.shop", backend.events().get(0).request().get("application-id"));
    assertEquals("REFERENCE", backend.events().get(0).request().get("environment"));
  }

  @Test
  public void serverErrorsWaitForRetryAfterOrTheRetryDelayAndKeepTheEvents() {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    connect(ConnectivityManager.TYPE_MOBILE, "LTE", false);
    SecLib.setUser("msisdn", "111");
    log("kept");

    // The next request gets a 503 with Retry-After of 120 s, so the sleep left should lie between
    // 110,000 and 120,000 ms; the 10 s margin covers time passing during the test.
    backend.failNext(503, 120L);
    SecLib.blockingLogUpload();
    assertTrue(new LifecycleCache(context).isSleeping());
    assertTrue(sleepLeft() > 110000 && sleepLeft() <= 120000);

    // While sleeping, an upload must send nothing to the backend.
    SecLib.blockingLogUpload();
    assertEquals(0, backend.events().size());

    // Clearing the sleep state lets the next upload reach the backend again.
    new LifecycleCache(context).setSleepState(null, null);
    // A 503 without Retry-After is expected to fall back to Settings.MIN_RETRY_DELAY, again with a
    // 10 s margin, and to keep the event stored.
    backend.failNext(503, null);
    SecLib.blockingLogUpload();
    assertTrue(sleepLeft() > Settings.MIN_RETRY_DELAY - 10000 && sleepLeft() <= Settings.MIN_RETRY_DELAY);
    assertEquals(1, stored(null).length);
  }

  @Test
  public void aGoneSubmitUrlFetchesTheConfigurationAgain() {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    connect(ConnectivityManager.TYPE_MOBILE, "LTE", false);
    SecLib.setUser("msisdn", "111");
    SecLib.blockingLogUpload();
    log("kept");

    // A 404 on the submit should mark the remote configuration as required and keep the event, so
    // the next upload fetches the configuration again and then sends.
    backend.failNext(404, null);
    SecLib.blockingLogUpload();
    assertTrue(new LifecycleCache(context).isRemoteConfigRequired());
    assertEquals(1, stored(null).length);

    SecLib.blockingLogUpload();
    assertEquals(2, backend.configRequests());
    assertEquals(List.of("kept@msisdn:111"), received());
  }

  @Test
  public void aRejectedUploadDropsTheEventsAndSleeps() {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    connect(ConnectivityManager.TYPE_MOBILE, "LTE", false);
    SecLib.setUser("msisdn", "111");
    SecLib.blockingLogUpload();
    log("dropped");

    // A 400 should delete the events rather than keep them and put the library to sleep for at
    // least SERVER_FAILURES_SLEEP_TIME, less a 10 s margin.
    backend.failNext(400, null);
    SecLib.blockingLogUpload();

    assertEquals(0, stored(null).length);
    assertTrue(sleepLeft() > Settings.SERVER_FAILURES_SLEEP_TIME - 10000);
  }

  @Test
  public void noConnectionEnablesTheReceiverAndMobileOnlyWhenEnrichmentIsNeeded() {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    disconnect();
    log("waiting");

    // With no active network, the upload is expected to enable ConnectivityReceiver and leave both
    // the wifi and the mobile flags set.
    SecLib.blockingLogUpload();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
    assertTrue(QuickCache.isWifi(context));
    assertTrue(QuickCache.isMobile(context));

    connect(ConnectivityManager.TYPE_WIFI, null, false);
    // On wifi the upload fetches the configuration but sends no event, and it clears the wifi flag
    // while keeping the mobile flag.
    SecLib.blockingLogUpload();
    assertFalse(QuickCache.isWifi(context));
    assertTrue(QuickCache.isMobile(context));
    assertEquals(1, backend.configRequests());
    assertEquals(0, backend.events().size());
  }

  @Test
  public void anUnreachableBackendMeansWaitWithoutADuration() throws Exception {
    // The request is built directly, with only the second identifier set and region "XX", so no
    // SecLib.init is needed.
    final ConfigRequest request = new ConfigRequest(new Configuration("android:app", "1.0[1]",
        Configuration.Env.PROD, false, false), new Identifiers(null, "install", null, null), null, "XX");
    try {
      // Nothing answers at this host; the expected outcome is a WAIT action with a null duration.
      new SecProtocol().makeRequest(context, request, "https://nowhere.telemetry.example");
      // Reached only if makeRequest returns normally; an AssertionError is not a
      // SecProtocolException, so the catch below does not swallow it.
      throw new AssertionError("expected a SecProtocolException");
    } catch (final SecProtocolException e) {
      assertEquals(SecProtocolException.Action.WAIT, e.getAction());
      assertNull(e.getDuration());
    }
  }

  @Test
  public void flushStartsLoggerServiceWhichUploadsAndCancelsItsAlarm() throws Exception {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    connect(ConnectivityManager.TYPE_MOBILE, "LTE", false);
    SecLib.setUser("msisdn", "111");
    log("flushed");

    // flush does not upload by itself: it starts LoggerService, which the shadow context records
    // instead of running.
    SecLib.flush();
    final Intent started = shadowOf(context).getNextStartedService();
    assertEquals(LoggerService.class.getName(), started.getComponent().getClassName());

    // Clears the manager that init created, so the service below has to work as it would in a new
    // process.
    setStatic(SecLib.class, "sLogsManager", null);
    // Robolectric creates the service and onHandleIntent runs on the test thread, so the upload
    // has finished when the next line runs.
    Robolectric.buildService(LoggerService.class, started).create().get().onHandleIntent(started);

    assertEquals(List.of("flushed@msisdn:111"), received());
    assertEquals(0, stored(null).length);
    // After the service's upload, no alarm should remain scheduled.
    assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
  }

  @Test
  public void connectivityReceiverStartsTheServiceOnWifiAndSwitchesItselfOff() {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    disconnect();
    SecLib.setUser("msisdn", "111");
    log("waiting");
    SecLib.blockingLogUpload();
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

    connect(ConnectivityManager.TYPE_WIFI, null, false);
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The broadcast is only queued on the main looper; idling it runs ConnectivityReceiver.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(LoggerService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    // Having started the service, the receiver is expected to have disabled its own component.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
  }

  @Test
  public void disabledLoggingDropsEventsAndRoamingWaitsUntilAllowed() {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    connect(ConnectivityManager.TYPE_MOBILE, "LTE", true);
    SecLib.setUser("msisdn", "111");
    log("kept");

    SecLib.setLogEnabled(false);
    log("dropped");
    SecLib.blockingLogUpload();
    // With logging off, the upload should not even request the configuration.
    assertEquals(0, backend.configRequests());

    SecLib.setLogEnabled(true);
    SecLib.setRoamingEnabled(false);
    SecLib.blockingLogUpload();
    assertEquals(0, backend.configRequests());
    // Roaming with roaming disallowed: no request is made, and the receiver is enabled to wait for
    // a better network.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    // The network is still roaming, so the connectivity broadcast must not start the service.
    assertNull(shadowOf(context).getNextStartedService());

    SecLib.setRoamingEnabled(true);
    SecLib.blockingLogUpload();
    // Once roaming is allowed, only the event logged while logging was on reaches the backend.
    assertEquals(List.of("kept@msisdn:111"), received());
  }
}
