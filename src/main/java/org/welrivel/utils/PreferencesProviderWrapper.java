/*
 * Turns stored preference strings and booleans into the values the SIP stack takes: codec
 * priorities under derived keys, flags as 1 or 0, and settings chosen by the active network.
 * Keep-alive getters pick their Wi-Fi or mobile key from ConnectivityManager on each call. The
 * incoming and outgoing checks map the network type through NetworkType to its use_*_in or
 * use_*_out flag. Results can therefore change between calls as the network does.
 */
package org.welrivel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

import org.welrivel.utils.network.NetworkType;

/**
 * The settings as the SIP stack reads them: typed getters over PreferencesWrapper, some of them
 * depending on the network in use.
 */
public class PreferencesProviderWrapper extends PreferencesWrapper {

    public PreferencesProviderWrapper(Context context) {
        super(context);
    }

    private static String codecKey(String codecName, String bandType) {
        // Example: ("PCMU/8000/1", "nb") becomes codec_pcmu_8000_1_nb; each run of characters
        // outside a-z and 0-9 collapses into one underscore, and Locale.US keeps the lower-casing
        // the same whatever the device language.
        return "codec_" + codecName.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_") + "_" + bandType;
    }

    public short getCodecPriority(String codecName, String bandType, String defaultValue) {
        // Short.parseShort throws NumberFormatException when the stored value, or defaultValue if
        // none is stored, is not a number within the short range.
        return Short.parseShort(getPreferenceStringValue(codecKey(codecName, bandType), defaultValue));
    }

    public void setCodecPriority(String codecName, String bandType, String priority) {
        setPreferenceStringValue(codecKey(codecName, bandType), priority);
    }

    public String getUserAgent() {
        return getPreferenceStringValue("user_agent");
    }

    public String getRingtone() {
        return getPreferenceStringValue("ringtone");
    }

    public int getStunEnabled() {
        // Returns 1 or 0 rather than a boolean; an unwritten key falls back to the BOOLEAN_PREFS
        // default.
        return getPreferenceBooleanValue("enable_stun") ? 1 : 0;
    }

    public int getIceEnabled() {
        return getPreferenceBooleanValue("enable_ice") ? 1 : 0;
    }

    public int getTurnEnabled() {
        return getPreferenceBooleanValue("enable_turn") ? 1 : 0;
    }

    public String getTurnServer() {
        return getPreferenceStringValue("turn_server");
    }

    public int getTLSMethod() {
        return getPreferenceIntegerValue("tls_method", 0);
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The keep-alive of the transport for the network in use: the wifi value on Wi-Fi, else the
     * mobile one.
     */
    private int keepAlive(String prefix) {
        NetworkInfo info = activeNetwork();
        boolean wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        // A missing or non-Wi-Fi network counts as mobile. The default passed is 0, so before
        // resetAllDefaultValues writes the table, keep_alive_interval_wifi for example reads 0,
        // not 80.
        return getPreferenceIntegerValue(prefix + (wifi ? "_wifi" : "_mobile"), 0);
    }

    public int getUdpKeepAliveInterval() {
        return keepAlive("keep_alive_interval");
    }

    public int getTcpKeepAliveInterval() {
        return keepAlive("tcp_keep_alive_interval");
    }

    public int getTlsKeepAliveInterval() {
        return keepAlive("tls_keep_alive_interval");
    }

    /**
     * False without a connected network; else whether incoming calls are allowed on its type.
     */
    public boolean isValidConnectionForIncoming() {
        NetworkInfo info = activeNetwork();
        // Example: on a connected Wi-Fi network this reads use_wifi_in, true unless changed; a
        // type other than Wi-Fi or mobile reads use_other_in.
        return info != null && info.isConnected()
                && getPreferenceBooleanValue(NetworkType.fromConnectivityType(info.getType()).getInParamName());
    }

    public boolean isValidConnectionForOutgoing() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected()
                && getPreferenceBooleanValue(NetworkType.fromConnectivityType(info.getType()).getOutParamName());
    }
}
