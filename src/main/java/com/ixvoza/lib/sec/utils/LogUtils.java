/*
 * Sends library messages to Android's log under the single tag SecLib, with one method per level.
 * The info overloads can be switched off: the Configuration form logs when the configuration is
 * null or has logging enabled, then passes on to the boolean form.
 */
package com.ixvoza.lib.sec.utils;

import android.util.Log;

import com.ixvoza.lib.sec.Configuration;

/**
 * Wrapper used to perform logging. This class wraps the Android Log class.
 */
public final class LogUtils {
  private static final String LOG_TAG = "SecLib";

  private LogUtils() {
  }

  public static void v(final String message) {
    Log.v(LOG_TAG, message);
  }

  public static void d(final String message) {
    Log.d(LOG_TAG, message);
  }

  public static void i(final String message) {
    Log.i(LOG_TAG, message);
  }

  public static void i(final String message,
      final Configuration configuration) {
    i(message, (configuration == null) || configuration.isLoggingEnabled());
  }

  public static void i(final String message,
      final boolean loggingEnabled) {
    if (loggingEnabled) {
      Log.i(LOG_TAG, message);
    }
  }

  public static void w(final String message) {
    Log.w(LOG_TAG, message);
  }

  public static void e(final String message,
      final Exception exception) {
    Log.e(LOG_TAG, message, exception);
  }
}
