package com.ixvoza.lib.sec.interfaces;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The active network of the device, with the subtype names of the other connected networks.
 */
public final class ActiveNetworkInfo {

  private final NetworkInfo mActive;
  private final Set<String> mSubtypeNames = new LinkedHashSet<String>();

  private ActiveNetworkInfo(final NetworkInfo active, final NetworkInfo[] all) {
    mActive = active;

    if (all != null) {
      for (final NetworkInfo info : all) {
        if ((info != null) && (info.getType() != active.getType()) && info.isConnected()) {
          final String subtypeName = info.getSubtypeName();
          if ((subtypeName != null) && (subtypeName.length() > 0)) {
            mSubtypeNames.add(subtypeName);
          }
        }
      }
    }
  }

  /**
   * @param context Android Context
   * @return the active network, or null when there is none.
   */
  @SuppressWarnings("deprecation")
  public static ActiveNetworkInfo get(final Context context) {
    final ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    if (connectivityManager == null) {
      return null;
    }

    final NetworkInfo active = connectivityManager.getActiveNetworkInfo();

    if (active == null) {
      return null;
    }

    return new ActiveNetworkInfo(active, connectivityManager.getAllNetworkInfo());
  }

  public int getType() {
    return mActive.getType();
  }

  public String getTypeName() {
    return mActive.getTypeName();
  }

  public String getSubtypeName() {
    return mActive.getSubtypeName();
  }

  /**
   * @return the non-empty subtype names of the other connected networks.
   */
  public Set<String> getSubtypeNames() {
    return mSubtypeNames;
  }

  public boolean isConnected() {
    return mActive.isConnected();
  }
}
