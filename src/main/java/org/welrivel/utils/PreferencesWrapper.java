/*
 * Reads and writes one private SharedPreferences file and fills unwritten keys from static default
 * tables. The one-argument getters look the key up in STRING_PREFS, BOOLEAN_PREFS or FLOAT_PREFS.
 * The two-argument getters, including the integer getter with a default, bypass those tables. Each
 * setter commits its own edit at once, while resetAllDefaultValues writes every table entry in a
 * single commit. Subclasses read context and prefs directly.
 */
package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK settings in one preferences file. Strings, booleans and floats each have a table of
 * defaults; a key never written reads as its default, and resetAllDefaultValues writes them all.
 * Numbers are kept as strings and parsed on reading.
 */
public class PreferencesWrapper {
    public static final String PREFS_FILE = "org.welrivel.sip_prefs";

    /**
     * Public, mutable and shared by every instance; a key absent from them reads as null for
     * strings, false for booleans and 0 for floats.
     */
    public static final Map<String, String> STRING_PREFS = new HashMap<String, String>();
    public static final Map<String, Boolean> BOOLEAN_PREFS = new HashMap<String, Boolean>();
    public static final Map<String, Float> FLOAT_PREFS = new HashMap<String, Float>();

    static {
        // Numeric settings such as ports and keep-alive intervals are kept as strings here and
        // parsed by getPreferenceIntegerValue.
        String[][] strings = {
                {"network_udp_transport_port", "5060"}, {"network_tcp_transport_port", "5060"},
                {"network_tls_transport_port", "5061"}, {"network_rtp_port", "4000"},
                {"signaling_transport", "1"}, {"use_srtp", "0"}, {"use_zrtp", "1"}, {"dtmf_mode", "0"},
                {"tsx_rtd_timeout", "-1"}, {"tsx_ctd_timeout", "-1"}, {"tsx_btd_timeout", "-1"},
                {"user_agent", "Welrivel SIP"}, {"ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString()},
                {"stun_server", ""}, {"turn_server", ""}, {"turn_username", ""}, {"turn_password", ""},
                {"tls_method", "0"}, {"ca_list_file", ""}, {"network_tls_server_name", ""},
                {"keep_alive_interval_wifi", "80"}, {"keep_alive_interval_mobile", "40"},
                {"tcp_keep_alive_interval_wifi", "180"}, {"tcp_keep_alive_interval_mobile", "120"},
                {"tls_keep_alive_interval_wifi", "180"}, {"tls_keep_alive_interval_mobile", "120"},
                {"use_native_ringback_tone", "1"}, {"video_capture_size", "352x288@30"},
                {"codec_h264_profile", "66"}, {"codec_h264_level", "20"},
                {"band_for_wifi", "wb"}, {"band_for_3g", "wb"}, {"band_for_edge", "nb"}, {"band_for_other", "wb"},
        };
        for (String[] pref : strings) {
            STRING_PREFS.put(pref[0], pref[1]);
        }
        for (String key : new String[]{"use_wifi_in", "use_wifi_out", "use_mobile_in", "use_mobile_out",
                "use_other_in", "use_other_out", "enable_ringtone"}) {
            BOOLEAN_PREFS.put(key, true);
        }
        // has_already_setup_service starts false in the table; resetAllDefaultValues sets it to
        // true afterwards.
        for (String key : new String[]{"has_already_setup_service", "has_been_quit", "use_video", "enable_stun",
                "enable_ice", "enable_turn", "tls_verify_server"}) {
            BOOLEAN_PREFS.put(key, false);
        }
        for (String key : new String[]{"snd_speaker_level", "snd_mic_level", "snd_bt_speaker_level", "snd_bt_mic_level"}) {
            FLOAT_PREFS.put(key, 1.0f);
        }
    }

    protected final Context context;
    protected final SharedPreferences prefs;

    public PreferencesWrapper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public String getPreferenceStringValue(String key) {
        return getPreferenceStringValue(key, STRING_PREFS.get(key));
    }

    public String getPreferenceStringValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setPreferenceStringValue(String key, String value) {
        // commit writes synchronously before it returns, so a read right after sees the value; its
        // boolean result is dropped.
        prefs.edit().putString(key, value).commit();
    }

    public boolean getPreferenceBooleanValue(String key) {
        Boolean defaultValue = BOOLEAN_PREFS.get(key);
        return getPreferenceBooleanValue(key, defaultValue != null && defaultValue);
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public float getPreferenceFloatValue(String key) {
        Float defaultValue = FLOAT_PREFS.get(key);
        return prefs.getFloat(key, defaultValue != null ? defaultValue : 0f);
    }

    public void setPreferenceFloatValue(String key, float value) {
        prefs.edit().putFloat(key, value).commit();
    }

    /**
     * Throws NumberFormatException when the stored string is not a number.
     */
    public int getPreferenceIntegerValue(String key) {
        // The key needs a stored value or a STRING_PREFS default; with neither, the string is null
        // and trim throws NullPointerException.
        return Integer.parseInt(getPreferenceStringValue(key).trim());
    }

    public int getPreferenceIntegerValue(String key, int defaultValue) {
        try {
            // Ignores STRING_PREFS: an unwritten key yields defaultValue through String.valueOf.
            // trim accepts padding such as " 80 ", and a non-numeric stored string such as "abc"
            // also yields defaultValue.
            return Integer.parseInt(getPreferenceStringValue(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Writes every default and marks the service as set up, so later starts keep what was set.
     */
    public void resetAllDefaultValues() {
        SharedPreferences.Editor editor = prefs.edit();
        // All puts go through one editor and a single commit, so they are written together; keys
        // outside the three tables keep their stored values.
        for (Map.Entry<String, String> pref : STRING_PREFS.entrySet()) {
            editor.putString(pref.getKey(), pref.getValue());
        }
        for (Map.Entry<String, Boolean> pref : BOOLEAN_PREFS.entrySet()) {
            editor.putBoolean(pref.getKey(), pref.getValue());
        }
        for (Map.Entry<String, Float> pref : FLOAT_PREFS.entrySet()) {
            editor.putFloat(pref.getKey(), pref.getValue());
        }
        // Must follow the boolean loop, which would otherwise overwrite this key with its false
        // default.
        editor.putBoolean("has_already_setup_service", true);
        editor.commit();
    }
}
