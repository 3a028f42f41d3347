package com.ixvoza.lib.sec.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.ixvoza.lib.sec.cache.QuickCache;
import com.ixvoza.lib.sec.receiver.ConnectivityReceiver;
import com.ixvoza.lib.sec.service.LoggerService;

/**
 * Utility class providing methods which can be used to control the
 * lifecycle of the library.
 */
public final class LifecycleUtils {

  private LifecycleUtils() {
  }

  /**
   * The receiver component is enabled when mobile or wifi is on, and enabledRoaming alone leaves
   * it disabled. DONT_KILL_APP keeps the running app alive while the component state changes.
   */
  public static void configureConnectivityReceiver(final Context ctx,
      final boolean enabled,
      final boolean enabledWifi,
      final boolean enabledRoaming) {

    // Save when mobile and wifi invalidation events are enabled so that
    // this can be quickly checked when receiving a change in connectivity.
    QuickCache.setMobile(ctx, enabled);
    QuickCache.setWifi(ctx, enabledWifi);
    QuickCache.setRoaming(ctx, enabledRoaming);

    int componentState;

    if (enabled || enabledWifi) {
      // Either mobile or wifi has been enabled, so keep connectivity events
      // enabled in the PackageManager
      componentState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    } else {
      // Both mobile and wifi have been disabled so turn off connectivity events
      componentState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    final PackageManager pm = ctx.getPackageManager();

    pm.setComponentEnabledSetting(
        new ComponentName(
            ctx,
            ConnectivityReceiver.class
            ),
        componentState,
        PackageManager.DONT_KILL_APP
    );
  }

  /**
   * Schedules a single LoggerService start msLater ms from now on elapsed realtime, so wall-clock
   * changes do not shift it. ELAPSED_REALTIME does not wake the device, so the start waits until
   * it is awake.
   */
  public static void startServiceLater(final Context ctx,
      final long msLater) {

    // FLAG_NO_CREATE only looks up an existing PendingIntent. A non-null result means an alarm is
    // already pending, and this call's delay is ignored.
    final PendingIntent pendingIntent =
        PendingIntent.getService(
            ctx,
            0,
            new Intent(
                ctx,
                LoggerService.class),
                PendingIntent.FLAG_NO_CREATE);

    final boolean alarmAlreadyRunning = (pendingIntent != null);

    if (alarmAlreadyRunning) {
      LogUtils.d("LifecycleUtils.startServiceLater() Timer already started.");

      return;
    }

    LogUtils.d("LifecycleUtils.startServiceLater() Delay["
        + msLater
        + "ms]");

    final AlarmManager mgr =
        (AlarmManager) ctx.getSystemService(
            Context.ALARM_SERVICE);

    mgr.set(
        AlarmManager.ELAPSED_REALTIME,
        SystemClock.elapsedRealtime() + msLater,
            PendingIntent.getService(
                ctx,
                0,
                new Intent(
                    ctx,
                    LoggerService.class),
                    PendingIntent.FLAG_UPDATE_CURRENT));
  }

  /**
   * Starts LoggerService at once, separate from any alarm set by startServiceLater.
   */
  public static void startServiceNow(final Context ctx) {

    LogUtils.v("LifecycleUtils.startServiceNow()");

    ctx.startService(
        new Intent(
            ctx,
            LoggerService.class));
  }
}
