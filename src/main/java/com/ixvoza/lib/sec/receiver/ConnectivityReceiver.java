/*
 * Handles connectivity broadcasts by checking the active network against cached preferences and
 * starting the service when that kind of network is allowed. Wi-Fi qualifies when the cached Wi-Fi
 * flag is set. Mobile qualifies when the cached mobile flag is set and either the cached roaming
 * value is true or the device is not roaming. After starting the service, the receiver is
 * reconfigured through LifecycleUtils, and the cached roaming value is passed through unchanged.
 */
package com.ixvoza.lib.sec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixvoza.lib.sec.cache.QuickCache;
import com.ixvoza.lib.sec.interfaces.ActiveNetworkInfo;
import com.ixvoza.lib.sec.interfaces.NetworkRoaming;
import com.ixvoza.lib.sec.utils.LifecycleUtils;
import com.ixvoza.lib.sec.utils.LogUtils;

import java.security.InvalidParameterException;

/**
 * Starts the service only once a network connection is available that is permitted to be used.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null) {
            throw new InvalidParameterException("context must not be NULL");
        }
        if (intent == null) {
            throw new InvalidParameterException("intent must not be NULL");
        }
        ActiveNetworkInfo activeNetworkInfo = ActiveNetworkInfo.get(context);
        // Read once before branching, so both start paths pass the same value to
        // configureConnectivityReceiver.
        boolean isRoamingPermitted = QuickCache.isRoaming(context);
        // With no active network nothing is started or reconfigured, so the next broadcast checks
        // again.
        if (activeNetworkInfo == null) {
            LogUtils.v("Waiting for internet");
        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                QuickCache.isWifi(context)) {
            LogUtils.v("Active WiFi connection detected");
            LifecycleUtils.startServiceNow(context);
            LifecycleUtils.configureConnectivityReceiver(context, false, false, isRoamingPermitted);
        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
                QuickCache.isMobile(context) &&
                (isRoamingPermitted || !NetworkRoaming.isRoaming(context))) {
            LogUtils.v("Active mobile connection detected");
            LifecycleUtils.startServiceNow(context);
            LifecycleUtils.configureConnectivityReceiver(context, false, false, isRoamingPermitted);
        } else {
            // Reached for other network types, or when the matching cached flag is off.
            LogUtils.v("Waiting for right kind of internet");
        }
    }
}
