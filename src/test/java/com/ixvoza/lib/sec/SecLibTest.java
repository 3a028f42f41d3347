/*
 * Robolectric tests of SecLib's public entry points, built on the shared context and database
 * helpers of SecLibTestSupport. Before each test a recording default handler is installed, and the
 * earlier handler is put back afterwards. CrashHandler therefore captures the recorder as its
 * previous handler, and each test can check what was handed on. Results are read back through
 * stored events, the library's SharedPreferences files, log lines tagged "SecLib" and the shadow
 * AlarmManager.
 */
package com.ixvoza.lib.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.ixvoza.lib.sec.cache.QuickCache;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.persistence.tables.LogsTable;
import com.ixvoza.lib.sec.service.LoggerService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 to 3, 5 and 12: configure, restore, record, the user, the crash handler. */
public class SecLibTest extends SecLibTestSupport {

  /**
   * Edits the package info Robolectric returns for this app, so init reads the chosen versionName
   * and versionCode; for example, ("1.0", 1) is stored as "1.0[1]".
   */
  private void setVersion(final String name, final int code) {
    final PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    info.versionName = name;
    info.versionCode = code;
  }

  /** What the handler installed before SecLib's was handed. */
  private final List<Throwable> handedOn = new ArrayList<Throwable>();
  private Thread.UncaughtExceptionHandler original;

  @Before
  public void recordHandedOnCrashes() {
    original = Thread.getDefaultUncaughtExceptionHandler();
    // This must be in place before SecLib.init installs its handler, because CrashHandler stores
    // whatever default handler is current at that moment.
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
  }

  @After
  public void restoreCrashHandler() {
    Thread.setDefaultUncaughtExceptionHandler(original);
  }

  /** Whether SecLib wrote its "configured" info line. */
  private static boolean configuredLine() {
    // ShadowLog keeps the log calls made during the test; this scans them for the configured line.
    return ShadowLog.getLogsForTag("SecLib").stream().anyMatch(log -> log.msg.startsWith("SecLib configured"));
  }

  @Test
  public void initStoresTheConfigurationAndLogsAnUpgrade() {
    setVersion("1.0", 1);
    // Calling init twice with the same version stores the same values, records no upgrade event
    // and writes no configured line.
    SecLib.init(context, Configuration.Env.REFERENCE, false, false);
    SecLib.init(context, Configuration.Env.REFERENCE, false, false);

    final SharedPreferences prefs = context.getSharedPreferences("seclib_configuration", Context.MODE_PRIVATE);
    assertEquals("android:" + context.getPackageName(), prefs.getString("KEY_APPLICATION_ID", null));
    assertEquals("1.0[1]", prefs.getString("KEY_CLIENT_VERSION", null));
    assertEquals("REFERENCE", prefs.getString("KEY_ENVIRONMENT", null));
    assertEquals(0, stored(null).length);
    assertFalse(configuredLine());

    setVersion("2.0", 2);
    // With version 2.0[2], init stores the new version and records one internal
    // "application-upgrade" event carrying the earlier version. The configured line appears only
    // after this call, whose third argument is true.
    SecLib.init(context, Configuration.Env.REFERENCE, true, false);
    assertTrue(configuredLine());

    assertEquals("2.0[2]", prefs.getString("KEY_CLIENT_VERSION", null));
    final PersistedEvent[] events = stored(null);
    assertEquals(1, events.length);
    assertEquals("internal", events[0].payload.get("event-type"));
    assertEquals("application-upgrade", events[0].payload.get("event-description"));
    assertEquals("1.0[1]", events[0].payload.get("x-vf-trace-source-prior-version"));
  }

  @Test
  public void initRefusesNullContextOrEnvironment() {
    // A null context or a null environment throws before anything is written, so the configuration
    // preferences stay empty.
    assertThrows(IllegalArgumentException.class, () -> SecLib.init(null, Configuration.Env.PROD, false, false));
    assertThrows(IllegalArgumentException.class, () -> SecLib.init(context, null, false, false));
    assertEquals(0, context.getSharedPreferences("seclib_configuration", Context.MODE_PRIVATE).getAll().size());
  }

  @Test
  public void initMovesLegacyStorageToTheSeclibNames() throws Exception {
    // Creates storage under the names the test calls legacy: a "seclib" database at schema version
    // 2 holding one row, and a "wifi.me" file.
    final File data = context.getFilesDir().getParentFile();
    new File(data, "databases").mkdirs();
    final SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(new File(data, "databases/seclib"), null);
    LogsTable.create(legacy);
    LogsTable.insert(legacy, System.currentTimeMillis(), "{\"event-action\":\"legacy\"}");
    legacy.setVersion(2);
    legacy.close();
    new File(data, "files/wifi.me").createNewFile();

    SecLib.init(context, Configuration.Env.PROD, false, false);

    // After init, the file shows up as QuickCache's wifi flag and the row can be read through the
    // current database.
    assertTrue(QuickCache.isWifi(context));
    assertEquals("legacy", stored(null)[0].payload.get("event-action"));
  }

  @Test
  public void setContextRestoresTheStoredConfigurationInANewProcess() throws Exception {
    // Before any init there is no stored configuration, so setContext throws
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> SecLib.setContext(context));

    SecLib.init(context, Configuration.Env.PROD, false, false);
    // Clearing the static logs manager leaves only the stored preferences, as in a new process;
    // setContext has to rebuild from them before logEvent can store.
    setStatic(SecLib.class, "sLogsManager", null);

    SecLib.setContext(context);
    SecLib.logEvent(Event.clientEvent("restored", null, null));

    assertEquals("restored", stored(null)[0].payload.get("event-action"));
  }

  @Test
  public void logEventStoresThePayloadThrottlesRepeatsAndSchedulesAnUpload() {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    // The active network is Wi-Fi and a mobile network with subtype "LTE" is also connected; the
    // stored bearer shows this as "WIFI(LTE)".
    connect(ConnectivityManager.TYPE_WIFI, null, false);
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "LTE"));

    SecLib.logEvent(Event.clientEvent("login", "C:\\home\\", "a").setUseCase("LOGIN", true)
        .setDuplicationPeriod("login", 60000));
    // This second "login" reuses the key "login" inside its 60 s window and is dropped, so only
    // two events are stored.
    SecLib.logEvent(Event.clientEvent("login", "home", "a").setDuplicationPeriod("login", 60000));
    // Ending the "LOGIN" use case keeps the id set when it began, which was the first event's
    // transaction id.
    SecLib.logEvent(Event.clientEvent("logout", null, null).setUseCase("LOGIN", false));

    final PersistedEvent[] events = stored(null);
    assertEquals(2, events.length);
    final Map<String, String> first = events[0].payload;
    assertEquals("client", first.get("event-type"));
    assertEquals("login", first.get("event-action"));
    // The context string with backslashes is stored unchanged.
    assertEquals("C:\\home\\", first.get("event-context"));
    assertEquals("WIFI(LTE)", first.get("event-bearer"));
    assertEquals(first.get("x-vf-trace-transaction-id"), first.get("x-vf-trace-usecase-id"));
    assertEquals("logout", events[1].payload.get("event-action"));
    assertEquals(first.get("x-vf-trace-usecase-id"), events[1].payload.get("x-vf-trace-usecase-id"));

    final ShadowAlarmManager.ScheduledAlarm alarm =
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
    // The upload alarm is set 300000 ms (five minutes) ahead on the elapsed-realtime clock and
    // targets LoggerService.
    assertEquals(SystemClock.elapsedRealtime() + 300000, alarm.getTriggerAtMs());
    assertEquals(LoggerService.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void aChangedUserArchivesTheEarlierEventsAndLogoutClearsTheUser() {
    SecLib.init(context, Configuration.Env.PROD, false, false);
    final SharedPreferences lifecycle = context.getSharedPreferences("seclib_lifecycle", Context.MODE_PRIVATE);

    // Setting the same user twice changes nothing. Only a different value moves the earlier events
    // to storage keyed by the old user, "msisdn:111".
    SecLib.setUser("msisdn", "111");
    SecLib.logEvent(Event.clientEvent("first", null, null));
    SecLib.setUser("msisdn", "111");
    assertEquals(1, stored(null).length);

    SecLib.setUser("msisdn", "222");
    SecLib.logEvent(Event.clientEvent("second", null, null));
    assertEquals("first", stored("msisdn:111")[0].payload.get("event-action"));
    assertEquals("msisdn:222", lifecycle.getString("user", null));

    // logoutUser moves the remaining events under the current user and removes "user" from the
    // lifecycle preferences.
    SecLib.logoutUser();
    assertEquals("second", stored("msisdn:222")[0].payload.get("event-action"));
    assertEquals(0, stored(null).length);
    assertNull(lifecycle.getString("user", null));
  }

  @Test
  public void theCrashHandlerLogsAnUncaughtExceptionOnceAndHandsItOn() {
    // The fourth argument true installs the crash handler; the crash is still stored once after
    // the package name is changed to another app.
    SecLib.init(context, Configuration.Env.PROD, false, true);
    SecLib.setPackageName(context, "com.example.other");

    final RuntimeException crash = new RuntimeException("boom");
    // This calls the installed default handler directly, as the runtime would. It stores the
    // event, then passes the same throwable to the recording handler.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

    assertEquals(List.of(crash), handedOn);
    final PersistedEvent[] events = stored(null);
    assertEquals(1, events.length);
    assertEquals("uncaught-exception", events[0].payload.get("event-description"));
    assertTrue(events[0].payload.get("stack-trace").startsWith("java.lang.RuntimeException: boom"));
  }

  @Test
  public void crashesPastTheWeeklyLimitAreHandedOnButNotLogged() {
    SecLib.init(context, Configuration.Env.PROD, false, true);
    // With MAX+2 crashes, every one reaches the previous handler through the finally block. The
    // last two make incrementExceptions throw, so only MAX events are stored.
    for (int i = 0; i < Settings.MAX_NUMBER_OF_EXCEPTIONS + 2; i++) {
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error("crash " + i));
    }

    assertEquals(Settings.MAX_NUMBER_OF_EXCEPTIONS + 2, handedOn.size());
    assertEquals(Settings.MAX_NUMBER_OF_EXCEPTIONS, stored(null).length);
  }
}
