package com.ixvoza.lib.sec.utils;

import android.content.SharedPreferences.Editor;

/**
 * Helper for writing {@link android.content.SharedPreferences}.
 */
public final class SharedPreferencesUtils {

  private SharedPreferencesUtils() {
  }

  /**
   * Applies the editor's changes.
   */
  public static void apply(final Editor editor) {
    editor.apply();
  }
}
