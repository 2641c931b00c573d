package org.welrivel.api;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public final class SipConfigManager {

    private SipConfigManager() {
    }

    /**
     * The preference naming the codec band ("nb" or "wb") for a network: Wi-Fi, fast mobile
     * (3G and later), slow mobile (GPRS, EDGE, 1xRTT) or anything else.
     */
    public static String getBandTypeKey(int networkType, int networkSubtype) {
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return "band_for_wifi";
        }
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            switch (networkSubtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "band_for_edge";
                default:
                    return "band_for_3g";
            }
        }
        return "band_for_other";
    }
}
