/*
 * Keeps three on/off flags (mobile, wifi, roaming) as the presence or absence of empty marker
 * files in the app's files directory, so each flag persists between launches. Each setter passes
 * its file name to set, which creates or deletes the file, and each getter only checks whether
 * that file exists.
 */
package com.ixvoza.lib.sec.cache;

import android.content.Context;

import com.ixvoza.lib.sec.utils.LogUtils;

import java.io.File;
import java.io.IOException;

public final class QuickCache {

    public static final String MOBILE = "seclib_mobile.me";
    public static final String WIFI = "seclib_wifi.me";
    public static final String ROAMING = "seclib_roaming.me";

    private QuickCache() {}

    public static void setMobile(final Context context, final boolean flag) {
        set(context, flag, MOBILE);
    }

    public static boolean isMobile(final Context context) {
        // A missing file reads as false, so the flag stays false until a set with true succeeds.
        return new File(context.getFilesDir(), MOBILE).exists();
    }

    public static void setWifi(final Context context, final boolean flag) {
        set(context, flag, WIFI);
    }

    public static boolean isWifi(final Context context) {
        return new File(context.getFilesDir(), WIFI).exists();
    }

    public static void setRoaming(final Context context, final boolean flag) {
        set(context, flag, ROAMING);
    }

    public static boolean isRoaming(final Context context) {
        return new File(context.getFilesDir(), ROAMING).exists();
    }

    /**
     * Setting true twice is harmless because createNewFile leaves an existing file alone; setting
     * false on an absent file also changes nothing. An IOException is only logged, so the flag
     * then still reads false.
     */
    private static void set(final Context context, final boolean flag, final String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (flag) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogUtils.e("IOException", e);
            }
        } else {
            file.delete();
        }
    }
}
