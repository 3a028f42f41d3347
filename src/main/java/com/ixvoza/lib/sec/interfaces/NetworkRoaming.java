package com.ixvoza.lib.sec.interfaces;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Tells whether the device is roaming on its mobile network.
 */
public final class NetworkRoaming {

  private NetworkRoaming() {
  }

  /**
   * @param context Android Context
   * @return true when roaming; false without a telephony service.
   */
  public static boolean isRoaming(final Context context) {
    final TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    return (telephonyManager != null) && telephonyManager.isNetworkRoaming();
  }
}
