package com.ixvoza.lib.sec.crash;

import android.content.Context;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.SecLib;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.network.SecProtocolException;
import com.ixvoza.lib.sec.utils.LogUtils;

/**
 * Uncaught exception handler that logs the crash as an internal event, then hands it to the handler
 * that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

  /** The handler installed in this process, so repeated init calls do not stack handlers. */
  private static CrashHandler sInstance = null;

  private final LifecycleCache mLifecycleCache;
  private final Thread.UncaughtExceptionHandler mPrevious;

  private CrashHandler(final Context context, final Thread.UncaughtExceptionHandler previous) {
    mLifecycleCache = new LifecycleCache(context);
    mPrevious = previous;
  }

  /**
   * Installs the handler once per process.
   *
   * @param context Application Context
   */
  public static synchronized void init(final Context context) {
    if (sInstance != null) {
      return;
    }
    sInstance = new CrashHandler(context, Thread.getDefaultUncaughtExceptionHandler());
    Thread.setDefaultUncaughtExceptionHandler(sInstance);
  }

  @Override
  public void uncaughtException(final Thread thread, final Throwable throwable) {
    try {
      // Past the weekly limit of exceptions this throws and the crash is not logged.
      mLifecycleCache.incrementExceptions();
      SecLib.logEvent(Event.internalEvent("uncaught-exception", throwable));
    } catch (final SecProtocolException e) {
      LogUtils.i(e.getDescription());
    } finally {
      if (mPrevious != null) {
        mPrevious.uncaughtException(thread, throwable);
      }
    }
  }
}
