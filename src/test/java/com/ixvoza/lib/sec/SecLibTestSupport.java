package com.ixvoza.lib.sec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixvoza.lib.sec.crash.CrashHandler;
import com.ixvoza.lib.sec.persistence.DatabaseHelper;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives each test a new process: SecLib's manager and the crash handler are static and would
 * otherwise outlive the test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SecLibTestSupport {
  protected Application context;
  private DatabaseHelper database;

  @Before
  public void newProcess() throws Exception {
    context = RuntimeEnvironment.getApplication();
    setStatic(SecLib.class, "sLogsManager", null);
    setStatic(CrashHandler.class, "sInstance", null);
  }

  @After
  public void closeDatabase() {
    if (database != null) {
      database.close();
    }
  }

  protected static void setStatic(final Class<?> type, final String name, final Object value) throws Exception {
    final Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** Makes a connected network of this type the active one. */
  protected void connect(final int type, final String subtypeName, final boolean roaming) {
    final NetworkInfo info = network(type, subtypeName);
    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setNetworkInfo(type, info);
    shadowOf(cm).setActiveNetworkInfo(info);
    shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(roaming);
  }

  /** Leaves the device without an active network. */
  protected void disconnect() {
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
  }

  /** A connected network of this type. */
  protected static NetworkInfo network(final int type, final String subtypeName) {
    final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
        NetworkInfo.State.CONNECTED);
    ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
    return info;
  }

  protected DatabaseHelper database() {
    if (database == null) {
      database = new DatabaseHelper(context);
    }
    return database;
  }

  /** The stored events of this user ({@code null}: not yet archived under a user), oldest first. */
  protected PersistedEvent[] stored(final String user) {
    final PersistedEvent[] events = database().getLogs(user, 10000);
    return (events == null) ? new PersistedEvent[0] : events;
  }
}
