/*
 * Classifies the device's current connection from the active NetworkInfo of Android's
 * ConnectivityManager. getNetworkType and getMobileGeneration first check
 * hasNetworkStatePermission, a static flag that only readNetworkPermission sets; until it is
 * called they report Unknown and null. getNetworkType checks the connection first and then tests
 * Wifi, Mobile and Ethernet in that order. getMobileGeneration maps the radio subtype of a mobile
 * connection to a 2G to 5G label.
 */
package com.soltefen.mobile.util;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.soltefen.mobile.viewelement.PermissionHandler;

public class NetworkUtils {

    public static final String NETWORK_2G = "Mobile_2G";
    public static final String NETWORK_3G = "Mobile_3G";
    public static final String NETWORK_4G = "Mobile_4G";
    public static final String NETWORK_5G = "Mobile_5G";

    public enum NetworkType {
        Unknown("Unknown"),
        NotConnected("Offline"),
        Wifi("Wifi"),
        Mobile("Mobile"),
        Ethernet("Ethernet");

        /**
         * Returned by toString, so NotConnected prints as "Offline".
         */
        public String label;

        NetworkType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Process-wide static state, written only by readNetworkPermission.
     */
    public static boolean hasNetworkStatePermission = false;

    public static void readNetworkPermission(PermissionHandler permissionHandler){
        hasNetworkStatePermission = permissionHandler.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Returns network type
     * @return one of possible {@link NetworkType}
     */
    public static NetworkType getNetworkType(Context context) {
        if (hasNetworkStatePermission) {
            if (isConnected(context)) {
                // Each check fetches the active network again from the system service.
                if (isWifi(context)) {
                    return NetworkType.Wifi;
                } else if (isMobile(context)) {
                    return NetworkType.Mobile;
                } else if (isEthernet(context)) {
                    return NetworkType.Ethernet;
                } else {
                    return NetworkType.Unknown;
                }
            }
            // The permission is held but there is no connected active network.
            return NetworkType.NotConnected;
        }
        // NO ACCESS_NETWORK_STATE permission
        return defaultNetworkType();
    }

    public static NetworkType defaultNetworkType() {
        return NetworkType.Unknown;
    }

    public static String getMobileGeneration(Context context) {
        if (!hasNetworkStatePermission) {
            return null;
        }
        if (isMobile(context)) {
            final NetworkInfo networkInfo = getActiveNetworkInfo(context);
            // Subtypes not listed fall through to the null return below.
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GSM:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NETWORK_2G;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return NETWORK_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case 19: // LTE carrier aggregation, not public in TelephonyManager
                    return NETWORK_4G;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return NETWORK_5G;
            }
        }
        // Also returned when the permission is missing or the connection is not mobile.
        return null;
    }

    public static boolean isConnected(Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        // A null active network means no default network, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isMobile(Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && ConnectivityManager.TYPE_MOBILE == info.getType();
    }

    public static boolean isWifi(Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && ConnectivityManager.TYPE_WIFI == info.getType();
    }

    public static boolean isEthernet(Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && ConnectivityManager.TYPE_ETHERNET == info.getType();
    }


    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // Looks up the system service on every call, with no caching.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
