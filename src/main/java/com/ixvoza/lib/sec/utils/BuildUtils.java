package com.ixvoza.lib.sec.utils;

import android.os.Build;

/**
 * Utility class to provide support for build-relate checks.
 */
public final class BuildUtils {

  // Minimum supported SDK version.
  private static final int ECLAIR_SDK = 7;

  private BuildUtils() {
  }

  /**
   * This method will return true if the build/SDK is out of scope of the Library.
   *
   * @param debugLogging
   *          true if logging is enabled
   *
   * @return true if SDK isn't supported
   */
  public static boolean checkBuildVersion(boolean debugLogging) {
    // Build.VERSION.SDK is the API level as a string, so it goes through the same parsing as any
    // other value.
    return checkBuildVersion(debugLogging, Build.VERSION.SDK);
  }

  /**
   * Returns true when the version is not a whole number or is below ECLAIR_SDK. For example, "6"
   * and "abc" give true, "7" gives false, and null gives true because parseInt throws.
   */
  public static boolean checkBuildVersion(boolean debugLogging, String sdkVersion) {

  	// Check that SDK version is recent
  	// That is, that the version is an integer and >= ECLAIR_SDK
  	try {
  		final int sdkVersionNumber = Integer.parseInt(sdkVersion);
			if (sdkVersionNumber < ECLAIR_SDK) {
				LogUtils.i(
						"SDK verison [" + sdkVersion + "] is not supported",
						debugLogging);
				return true;
  		}
  	}
  	catch(NumberFormatException nfe) {
			LogUtils.i("SDK verison [" + sdkVersion + "] is not recgonised",
					debugLogging);
			return true;
  	}

  	return false;
  }
}
