package com.ixvoza.lib.sec.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes writers, readers, streams and cursors without throwing.
 */
public final class CloseUtils {

  private CloseUtils() {
  }

  /**
   * Closes the given resource; null is ignored and an IOException is only logged.
   */
  public static void close(final Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (final IOException e) {
      LogUtils.e("IOException while closing", e);
    }
  }
}
