/*
 * Moves library storage files from older names to seclib_ names inside the app's data directory.
 * upgrade acts only when databases/seclib exists, and it renames that file first. Once that rename
 * succeeds, later calls find no trigger and do nothing. renameIfExists skips any source that is
 * absent.
 */
package com.ixvoza.lib.sec.utils;

import android.content.Context;

import java.io.File;

/**
 * Class which can be used to perform legacy-related functions.
 */
public final class LegacyUtils {

  private LegacyUtils() {}

  public static void upgrade(final Context context) {
    
    // The parent of the files directory is the app's data root, which holds databases, files and
    // shared_prefs.
    final String appDataDir =
        context.getFilesDir().getParent();
    
    // /data/data/com.ixvoza.lib.sec.debug/databases/
    
    final File dir = new File(appDataDir
        + "/databases/seclib");
    
    if (dir.exists()) {
      // Need to update the old storage files.
      renameIfExists(
          appDataDir + "/databases/seclib",
          appDataDir + "/databases/seclib_events.db");

      renameIfExists(
          appDataDir + "/files/" + "mobile.me",
          appDataDir + "/files/seclib_mobile.me");

      renameIfExists(
          appDataDir + "/files/" + "wifi.me",
          appDataDir + "/files/seclib_wifi.me");
      
      // /data/data/com.ixvoza.lib.sec.debug/shared_prefs/
      
      renameIfExists(
          appDataDir + "/shared_prefs/" + "LifecycleCache.xml",
          appDataDir + "/shared_prefs/seclib_lifecycle.xml");

      renameIfExists(
          appDataDir + "/shared_prefs/" + "ConfigurationCache.xml",
          appDataDir + "/shared_prefs/seclib_configuration.xml");
    }
  }

  
  private static void renameIfExists(
        final String oldName,
        final String newName) {
    
    final File oldFile = new File(oldName);
    
    // A missing file is skipped, so one absent file does not stop the renames after it.
    if (oldFile.exists()) {
      oldFile.renameTo(new File(newName));
    }
  }
}
