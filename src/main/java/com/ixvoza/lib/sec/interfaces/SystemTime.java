package com.ixvoza.lib.sec.interfaces;

/**
 * Source of the current time for the library.
 */
public final class SystemTime {

  private SystemTime() {
  }

  /**
   * @return the system clock in milliseconds since January 1, 1970, 00:00:00 UTC.
   */
  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
