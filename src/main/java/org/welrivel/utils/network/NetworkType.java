package org.welrivel.utils.network;

import android.net.ConnectivityManager;

/**
 * Network kinds the SIP stack may use; each has a preference allowing incoming and one allowing
 * outgoing calls on it.
 */
public enum NetworkType {
    WIFI("use_wifi"),
    MOBILE("use_mobile"),
    OTHER("use_other");

    private final String prefix;

    NetworkType(String prefix) {
        this.prefix = prefix;
    }

    public String getInParamName() {
        return prefix + "_in";
    }

    public String getOutParamName() {
        return prefix + "_out";
    }

    public static NetworkType fromConnectivityType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            default:
                return OTHER;
        }
    }
}
