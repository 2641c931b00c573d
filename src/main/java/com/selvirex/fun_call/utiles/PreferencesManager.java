package com.selvirex.fun_call.utiles;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selvirex.fun_call.objects.receive.JsonGetCallerInfo;

/**
 * The app's stored settings and server state, kept in one SharedPreferences file. Each value is
 * read back under the key it is written with.
 */
public class PreferencesManager {

    private static PreferencesManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private PreferencesManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("fun_call_preferences", Context.MODE_PRIVATE);
    }

    /** One manager per application; a new application (process) gets a new one. */
    public static synchronized PreferencesManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PreferencesManager(app);
        }
        return instance;
    }

    /** The user id the server assigned (set_userid); it is sent back as "email". */
    public String getEmail() {
        return preferences.getString("email", "");
    }

    public void setEmail(String email) {
        preferences.edit().putString("email", email).apply();
    }

    /** The last caller info the server sent, or null before the first one. */
    public JsonGetCallerInfo getCallerInfo() {
        String json = preferences.getString("caller_info", null);
        return json == null ? null : new Gson().fromJson(json, JsonGetCallerInfo.class);
    }

    public void setCallerInfo(JsonGetCallerInfo callerInfo) {
        preferences.edit().putString("caller_info", new Gson().toJson(callerInfo)).apply();
    }

    public boolean isNotificationEnabled(boolean defaultValue) {
        return preferences.getBoolean("notification_enabled", defaultValue);
    }

    public void setNotificationEnabled(boolean enabled) {
        preferences.edit().putBoolean("notification_enabled", enabled).apply();
    }

    /** "default" (the service's number) or "my_number" (the registered number). */
    public String getCallerIdType() {
        return preferences.getString("caller_id_type", "default");
    }

    public void setCallerIdType(String callerIdType) {
        preferences.edit().putString("caller_id_type", callerIdType).apply();
    }

    /** Two-letter code of the country chosen for calls, or defaultCountry if none was chosen. */
    public String getCallingCountry(String defaultCountry) {
        return preferences.getString("calling_country", defaultCountry);
    }

    public void setCallingCountry(String country) {
        preferences.edit().putString("calling_country", country).apply();
    }

    /** The user's country: the one chosen for calls, else the SIM's. */
    public String getUserCountry() {
        return getCallingCountry(CommonUtils.getSimCountryIso(context));
    }

    /** A purchase not yet accepted by the server is kept here until it is sent again. */
    public String getOrderJson() {
        return preferences.getString("order_json", "");
    }

    public void setOrderJson(String orderJson) {
        preferences.edit().putString("order_json", orderJson).apply();
    }

    public String getSignature() {
        return preferences.getString("signature", "");
    }

    public void setSignature(String signature) {
        preferences.edit().putString("signature", signature).apply();
    }

    /** The push registration token last sent to the server, or "" before the first. */
    public String getPushToken() {
        return preferences.getString("push_token", "");
    }

    public void setPushToken(String token) {
        preferences.edit().putString("push_token", token).apply();
    }

    /** Whether the rate popup has been shown once. */
    public boolean isLikePopupShown() {
        return preferences.getBoolean("like_popup_shown", false);
    }

    public void setLikePopupShown(boolean shown) {
        preferences.edit().putBoolean("like_popup_shown", shown).apply();
    }
}
