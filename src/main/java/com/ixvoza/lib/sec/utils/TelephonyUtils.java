package com.ixvoza.lib.sec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixvoza.lib.sec.interfaces.ActiveNetworkInfo;

import java.security.InvalidParameterException;
import java.util.Set;

/**
 * Helper class used to abstract out the operations around telephony-related
 * information retrieval.
 */
public final class TelephonyUtils {

  /**
   * IMSI and operator codes start with a 3-character MCC followed by a 2-character MNC, so 5
   * characters are needed before either is read.
   */
  private static final int MCCMNC_LENGTH = 5;

  /**
   * The TAC is taken as the first 8 IMEI characters.
   */
  private static final int TAC_LENGTH = 8;

  private TelephonyUtils() {
  }

  /**
   * Returns "NONE_ACTIVE" when no network is active. Otherwise it returns the type name for wifi
   * or the subtype name for anything else, plus any subtype names in parentheses. An empty set
   * adds no parentheses.
   */
  public static String getConnectivityInfo(final Context context) {

    final String connectivityInfo;

    final ActiveNetworkInfo activeNetwork =
        ActiveNetworkInfo.get(context);

    if (activeNetwork == null) {
      connectivityInfo = "NONE_ACTIVE";
    } else {
      // XYZ or XYZ(A|B|C)

      String type = null;

      if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        type = activeNetwork.getTypeName();
      } else {
        type = activeNetwork.getSubtypeName();
      }

      final Set<String> details = activeNetwork.getSubtypeNames();

      final StringBuilder b = new StringBuilder();

      b.append(type);

      if (details.size() > 0) {
        b.append("(");

        boolean detailsWritten = false;

        for (final String detail : details) {

          // The separator goes before every detail except the first.
          if (detailsWritten) {
            b.append("|");
          } else {
            detailsWritten = true;
          }

          b.append(detail);
        }

        b.append(")");
      }

      connectivityInfo = b.toString();
    }

    return connectivityInfo;
  }

  /**
   * Return information about the mobile device.
   *
   * @param context
   *          Android Context
   *
   * @return formatting information about the device
   */
  public static String getDevice(final Context context) {

    // Builds "imei:...,tac:...,android-id:...", with any missing value shown as "Unknown". Returns
    // null when there is no telephony service. A null context throws.
    final String deviceId;

    if (context == null) {
      throw new InvalidParameterException("context must not be NULL");
    }

    final TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(
            Context.TELEPHONY_SERVICE);

    if (telephonyManager == null) {
      deviceId = null;
    } else {
      final StringBuilder sb = new StringBuilder();

      final String imei = telephonyManager.getDeviceId();

      sb.append("imei" + ":" + validate(imei));
      sb.append(",");

      sb.append("tac" + ":"
          + validate(getTacFromImei(imei)));
      sb.append(",");

      sb.append("android-id" + ":"
          + validate(
              Settings.Secure.getString(
                  context.getContentResolver(),
                  Settings.Secure.ANDROID_ID)));

      deviceId = sb.toString();
    }

    return deviceId;
  }


  /**
   * Return TAC part of the IMEI.
   *
   * @param imei
   *          the IMEI to extract the TAC from
   *
   * @return TAC part of the IMEI or just the IMEI if too small.
   */
  public static String getTacFromImei(final String imei) {

    String result;

    // An IMEI shorter than 8 characters is returned whole, so "12345" gives "12345".
    // "123456789012345" gives "12345678". Null or empty gives null.
    if ((imei == null) || (imei.length() == 0)) {
      result = null;
    } else {
      if (imei.length() >= TAC_LENGTH) {
        result = imei.substring(0, TAC_LENGTH);
      } else {
        result = imei;
      }
    }

    return result;
  }

  /**
   * Return SIM card information.
   *
   * @param context
   *          Android Context
   *
   * @return formatting information about the SIM
   */
  public static String getSim(final Context context) {

    // Builds "mcc:...,mnc:...,imsi:...". An IMSI under 5 characters gives "Unknown" for mcc and
    // mnc but still shows the IMSI itself.
    final String simInfo;

    if (context == null) {
      throw new InvalidParameterException("context must not be NULL");
    }

    final TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(
            Context.TELEPHONY_SERVICE);

    if (telephonyManager == null) {
      simInfo = null;
    } else {
      final StringBuilder sb = new StringBuilder();

      final String imsi = telephonyManager.getSubscriberId();

      sb.append("mcc" + ":"
          + validate(getMccFromImsi(imsi)));
      sb.append(",");

      sb.append("mnc" + ":"
          + validate(getMncFromImsi(imsi)));
      sb.append(",");

      sb.append("imsi" + ":" + validate(imsi));

      simInfo = sb.toString();
    }

    return simInfo;
  }

  /**
   * Return roaming information.
   *
   * @param context
   *          Android Context
   *
   * @return formatting information about the roaming network
   */
  public static String getRoaming(final Context context) {

    final String roamingInfo;

    if (context == null) {
      throw new InvalidParameterException("context must not be NULL");
    }

    final TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(
            Context.TELEPHONY_SERVICE);

    if (telephonyManager == null) {
      roamingInfo = null;
    } else {

      // When not roaming the result is null, the same as with no telephony service.
      final boolean isRoaming = telephonyManager.isNetworkRoaming();

      if (!isRoaming) {
        roamingInfo = null;
      } else {
        final StringBuilder sb = new StringBuilder();

        // The network operator code has the same MCC-then-MNC layout as the start of an IMSI, so
        // the IMSI helpers parse it.
        final String nwOperator =
            telephonyManager.getNetworkOperator();

        sb.append("mcc" + ":"
            + validate(getMccFromImsi(nwOperator)));
        sb.append(",");

        sb.append("mnc" + ":"
            + validate(getMncFromImsi(nwOperator)));

        roamingInfo = sb.toString();
      }
    }

    return roamingInfo;
  }

  /**
   * Return MCC value.
   *
   * @param imsi
   *          the IMSI to extract the MCC from
   *
   * @return MCC or NULL if IMSI invalid
   */
  public static String getMccFromImsi(final String imsi) {

    String result;

    if ((imsi == null) || (imsi.length() == 0)) {
      result = null;
    } else {
      // "310260123456789" gives "310". Fewer than 5 characters gives null, even when 3 are
      // present.
      if (imsi.length() >= MCCMNC_LENGTH) {
        result = imsi.substring(0, 3);
      } else {
        result = null;
      }
    }

    return result;
  }

  /**
   * Return MNC value.
   *
   * @param imsi
   *          the IMSI to extract the MNC from
   *
   * @return MNC or NULL if IMSI invalid
   */
  public static String getMncFromImsi(final String imsi) {

    String result;

    if ((imsi == null) || (imsi.length() == 0)) {
      result = null;
    } else {
      // The MNC is always the 2 characters after the MCC, so "310260123456789" gives "26".
      if (imsi.length() >= MCCMNC_LENGTH) {
        result = imsi.substring(3, MCCMNC_LENGTH);
      } else {
        result = null;
      }
    }

    return result;
  }

  /**
   * Null and empty both become "Unknown", so every field in the built strings has a value.
   */
  private static String validate(final String input) {
    return ((input == null) || (input.length() == 0)) ? "Unknown" : input;
  }
}
