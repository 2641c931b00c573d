/*
 * Wraps the app's preference store and the SIP account table behind typed getters and setters, so
 * SDK callers need not handle raw keys. The constructor opens the preference wrapper and, if the
 * "has_already_setup_service" flag is not set, resets every preference to its default. Account
 * methods go through the application's content provider: addAccount builds a SipProfile row from
 * plain strings and the current transport and SRTP settings, and the read helpers load a profile
 * by id. Most preference accessors catch any exception, log it and return a fallback (false, null,
 * 0 or -1).
 */
package org.welrivel.sdk;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.welrivel.api.SipConfigManager;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesProviderWrapper;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.utils.codec.Codec;
import org.welrivel.utils.network.NetworkType;
import org.apache.http.conn.util.InetAddressUtils;

public final class AbtoPhoneCfg {

    /**
     * Band-type strings passed as codecBandType to the codec priority methods; the two-argument
     * setCodecPriority writes the same priority under both.
     */
    public static String CODEC_NB = "nb";
    public static String CODEC_WB = "wb";

    private static final String THIS_FILE = "AbtoPhoneConfiguration";
    /**
     * Only the application context taken from this is used, both for the preference wrapper and to
     * reach the AbtoApplication content provider.
     */
    private Context mContext = null;
    /**
     * Created by init() and used by almost every method, so it must be set before any getter or
     * setter is called.
     */
    private PreferencesProviderWrapper mConfig = null;

    /**
     * Each constant carries the integer stored as a string under "tls_method"; getTLSMethod maps
     * the stored integer back through valueOf(int).
     */
    public enum TLSMethod {
        SSL_UNSPECIFIED_METHOD(0),
        TLSV1_METHOD(31),
        SSLV2_METHOD(20),
        SSLV3_METHOD(30),
        SSLV23_METHOD(23),;

        private TLSMethod(int method) {
            this.method = method;
        }

        private int method;

        public int getMethod() {
            return method;
        }

        /**
         * Linear search over the constants; an integer that matches none gives null rather than an
         * exception, so getTLSMethod can return null.
         */
        public static TLSMethod valueOf(int method) {
            for (TLSMethod m : TLSMethod.values()) {
                if (method == m.getMethod()) return m;
            }
            return null;
        }
    }

    /**
     * The integer value is what is stored under "signaling_transport" and copied into
     * SipProfile.transport when an account is added.
     */
    public enum SignalingTransportType {
        UDP(1),
        TCP(2),
        TLS(3);
        private int value;

        private SignalingTransportType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any value other than 1, 2 or 3, so callers of getSignalingTransport get
         * null if the stored preference holds anything else.
         */
        public static SignalingTransportType getTypeByValue(int value) {
            for (SignalingTransportType type : SignalingTransportType.values()) {
                if (type.getValue() == value) return type;
            }
            return null;
        }
    }

    /**
     * Stored by ordinal, so the constants must keep this order: AUTO is 0, RTP 1, INBAND 2, INFO
     * 3. Reordering them would change the meaning of values already saved.
     */
    public enum DTMF_MODE {
        AUTO, RTP, INBAND, INFO
    }

    /**
     * VIDEO_MODE_DEFAULT and VIDEO_MODE_352_288 write the same settings, and getVideoQualityMode
     * never returns VIDEO_MODE_DEFAULT.
     */
    public enum VIDEO_QUALITY_MODE {
        VIDEO_MODE_DEFAULT, VIDEO_MODE_352_288, VIDEO_MODE_720_480, VIDEO_MODE_1280_720,
    }

    ;

    /**
     * init must run before firstStart, because firstStart reads mConfig.
     */
    public AbtoPhoneCfg(Context context) {
        mContext = context;
        init();
        firstStart();
    }

    /**
     * Runs once per instance from the constructor. While "has_already_setup_service" reads false,
     * every default is restored. An exception is only logged, so construction still succeeds.
     */
    private void firstStart() {
        try {
            boolean isSetuped = mConfig.getPreferenceBooleanValue("has_already_setup_service", false);
            Log.d(THIS_FILE, "Service has been setup ? " + isSetuped);
            if (!isSetuped) {
                Log.d(THIS_FILE, "RESET SETTINGS !!!!");
                mConfig.resetAllDefaultValues();
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Exposes the same wrapper instance this object uses, so writes through it are seen by the
     * typed getters here.
     */
    protected PreferencesProviderWrapper getConfigService() {
        return mConfig;
    }


    /**
     * Replaces mConfig with a new wrapper on each call; the constructor calls it before
     * firstStart.
     */
    public void init() {
        mConfig = new PreferencesProviderWrapper(mContext.getApplicationContext());
    }


    /**
     * just stub
     */
    public boolean LoadFromDb() {
        return false;
    }

    /**
     * just stub
     */
    public boolean SaveToDb() {
        return false;
    }


    /**
     * stub, always returns 1
     */
    public int getAccountsCount() {
        return 1;
    }

    /**
     * add new account
     *
     * @param domain
     * @param user
     * @param pass
     * @param username
     * @param display_name
     * @param expire
     * @param rewriteContact
     * @return
     */
    public long addAccount(String domain, String user, String pass, String username, String display_name, int expire, boolean rewriteContact) {
        // Delegates with no proxy, which leaves acc.proxies unset in the final overload.
        return addAccount(domain, null, user, pass, username, display_name, expire, rewriteContact);
    }

    /**
     * add new account
     *
     * @param domain
     * @param proxy
     * @param user
     * @param pass
     * @param username
     * @param display_name
     * @param expire
     * @param rewriteContact
     * @return
     */
    public long addAccount(String domain, String proxy, String user, String pass, String username, String display_name,
                           int expire, boolean rewriteContact) {
        // Delegates with no contact details and removeExisting true, so every stored account is
        // deleted before the new one is inserted.
        return addAccount(domain, proxy, user, pass, username, display_name,
                expire, rewriteContact, null, null);
    }

    /**
     * add new account
     *
     * @param domain
     * @param proxy
     * @param user
     * @param pass
     * @param username
     * @param display_name
     * @param expire
     * @param rewriteContact
     * @param contactDetails
     * @param contactDetailsUri
     * @return
     */
    public long addAccount(String domain, String proxy, String user,
                           String pass, String username, String display_name, int expire,
                           boolean rewriteContact, String contactDetails, String contactDetailsUri) {
        // Public entry with contact details; still passes removeExisting true.
        return addAccount(domain, proxy, user, pass, username, display_name,
                expire, rewriteContact, contactDetails, contactDetailsUri, true);
    }


    /**
     * Same as the ten-argument addAccount but passes removeExisting false, so existing accounts
     * stay and the new one is added next to them.
     */
    public long addAccount2(String domain, String proxy, String user,
                            String pass, String username, String display_name, int expire,
                            boolean rewriteContact, String contactDetails, String contactDetailsUri) {
        return addAccount(domain, proxy, user, pass, username, display_name,
                expire, rewriteContact, contactDetails, contactDetailsUri, false);
    }

    /**
     * add new account
     *
     * @param domain
     * @param proxy
     * @param user
     * @param pass
     * @param username
     * @param display_name
     * @param expire
     * @param rewriteContact
     * @param contactDetails
     * @param contactDetailsUri
     * @param removeExisting
     * @return
     */
    private long addAccount(String domain, String proxy, String user,
                            String pass, String username, String display_name, int expire,
                            boolean rewriteContact, String contactDetails, String contactDetailsUri, boolean removeExisting) {

        // Result stays INVALID_ID on every early return; only a successful insert replaces it with
        // the new row id.
        long id = SipProfile.INVALID_ID;

        //simple validation for domain
        if (expire != 0) {
            // Only accounts with a non-zero expire have the domain checked against the web URL
            // pattern; with expire 0 this check is skipped and the account is marked as a local
            // one further down.
            if (!Patterns.WEB_URL.matcher(domain).matches()) {
                return id;
            }
        }

        // Check if we have to delete existing account
        if (removeExisting) {

            // Deletes every stored account: for each row, its status rows in ACCOUNT_STATUS_URI go
            // first, then the row itself by id.
            Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(
                    SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
            try {
                // A null or empty cursor skips the loop, so with no stored accounts nothing is
                // deleted and the insert still runs.
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        // A SipProfile is built from the cursor row only to read its id for the
                        // two deletes.
                        SipProfile account = new SipProfile(c);
                        ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().delete(SipProfile.ACCOUNT_STATUS_URI,
                                String.format("%1$s=%2$s", "account_id", account.id), null);
                        ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().delete(
                                ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), null, null);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                // An exception here stops the loop with the rest of the rows still stored, yet the
                // new account is inserted anyway.
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (c != null) {
                    c.close();
                }
            }
        }

        SipProfile acc = new SipProfile();
        acc.display_name = display_name;


        if (domain == null || domain.equals("")) {
            //We try getting the IP address
            domain = getIPAddress(true);
            // With no domain the first non-loopback IPv4 address of the device is used; if there
            // is none, no account is created.
            if (domain == null || domain.equals("")) {
                return SipProfile.INVALID_ID;
            }
        }
        // The transport comes from the current "signaling_transport" preference, so change the
        // transport before adding an account for it to be used.
        acc.transport = getSignalingTransport().getValue();
        // TLS gives the "sips" scheme; UDP and TCP give "sip".
        String uriScheme = acc.transport == SignalingTransportType.TLS.getValue() ? "sips" : "sip";

        // For user u and domain d over UDP, assuming encodeUser leaves u unchanged, acc_id is
        // "<sip:u@d>" and reg_uri below is "sip:d"; over TLS both use "sips".
        acc.acc_id = String.format("<%1$s:%2$s@%3$s>", uriScheme, SipUri.encodeUser(user), domain);
        acc.reg_uri = String.format("%1$s:%2$s", uriScheme, domain);
        if (proxy != null && proxy.length() > 0) {

            // Check if it's really a sip host
            if (!proxy.startsWith("sip:")) {
                // A proxy given as a bare host h becomes "sip:h". One already starting with "sip:"
                // is kept as it is. One starting with "sips:" does not start with "sip:", so it
                // also gets the prefix.
                proxy = "sip:" + proxy;
            }
            acc.proxies = new String[]{proxy};
        }
        // One flag drives both Contact and Via rewriting.
        acc.allow_contact_rewrite = rewriteContact;
        acc.allow_via_rewrite = rewriteContact;
        acc.contact_rewrite_method = 2;
        acc.realm = "*";
        // An empty or null username falls back to user, so the auth name equals the user part of
        // acc_id.
        acc.username = (username == null || username.equals("")) ? user : username;
        // The password is stored in the data field, with datatype 0 and scheme "Digest" set next
        // to it.
        acc.data = pass;
        acc.scheme = "Digest";
        acc.datatype = 0;
        // Expire 0 marks the account with wizard "LOCAL", and reg_timeout below is stored as 0.
        if (expire == 0) {
            acc.wizard = "LOCAL";
        }
        acc.reg_timeout = expire;
        acc.use_rfc5626 = false;
        // Taken from the current "use_srtp" preference: 2 when enabled, 0 otherwise.
        acc.use_srtp = isUseSRTP() ? 2 : 0;


        // Empty or null contact details leave the profile's own defaults in place.
        if (!TextUtils.isEmpty(contactDetails)) {
            acc.contactDetails = contactDetails;
        }

        if (!TextUtils.isEmpty(contactDetailsUri)) {
            acc.contactDetailsUri = contactDetailsUri;
        }

        Uri uri_result = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues());
        // The new row id is parsed from the URI returned by the insert and is the value the
        // account getters below expect.
        id = ContentUris.parseId(uri_result);

        return id;
    }

    /**
     * get current device ip
     *
     * @param useIPv4
     * @return
     */
    private String getIPAddress(boolean useIPv4) {
        // Walks every interface and address in enumeration order and returns the first
        // non-loopback address of the requested family. It returns "" when there is none or when
        // anything throws.
        String sAddr = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-cased text is what gets returned, so IPv6 hex digits come back in
                        // capitals.
                        sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                // For an IPv6 text such as "FE80::1%WLAN0", only "FE80::1" is
                                // kept.
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        return "";
    }


    public boolean isInitialized() {
        // The same flag firstStart checks; false until something else sets it.
        return mConfig.getPreferenceBooleanValue("has_already_setup_service", false);
    }

    public void updateAccount(SipProfile account) {
        ContentValues cv = account.getDbContentValues();
        // acc_id is removed from the values and used as the WHERE key instead. Rows are matched by
        // acc_id and that column is never changed here.
        cv.remove("acc_id");

        ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().update(SipProfile.ACCOUNT_URI, cv, "acc_id=?",
                new String[]{account.acc_id});
    }

    public SipProfile getAccount(long id) {
        // Loads with the full projection. The getters below treat a null result as a missing
        // account and return "", 0 or false.
        return SipProfile.getProfileFromDbId(mContext, id, DBProvider.ACCOUNT_FULL_PROJECTION);
    }


    public boolean isAccountRegistered(long accountId) {
        SipProfile acc = getAccount(accountId);
        if (acc != null) {
            // Reports the profile's active flag.
            return acc.active;
        } else {
            return false;
        }
    }

    public String getAccountCallURL(long accountId) {
        SipProfile acc = getAccount(accountId);
        if (acc != null) {
            return acc.acc_id;
        } else {
            return "";
        }
    }

    public String getAccountDisplayName(long accountId) {
        SipProfile acc = getAccount(accountId);
        if (acc != null) {
            return acc.display_name;
        } else {
            return "";
        }
    }

    public String getAccountUserName(long accountId) {
        SipProfile acc = getAccount(accountId);
        if (acc != null) {
            return acc.username;
        } else {
            return "";
        }
    }

    public String getAccountDomain(long accountId) {
        SipProfile acc = getAccount(accountId);
        String domain = "";
        if (acc != null) {
            try {
                // Splitting on ':' keeps the host and an optional port: "sip:h" gives "h", and
                // "sip:h:5060" gives "h:5060".
                String[] data = acc.reg_uri.split(":");
                domain = data[1];
                if (data.length > 2) {
                    domain += ":" + data[2];
                }
            } catch (IndexOutOfBoundsException e) {
                // A reg_uri without ':' has no second part, and the method returns "".
                Log.w(THIS_FILE, "account domain wrong or not setted");
            }
        }
        return domain;
    }

    public int getAccountExpire(long accountId) {
        SipProfile acc = getAccount(accountId);
        if (acc != null) {
            return acc.reg_timeout;
        } else {
            return 0;
        }
    }


    public boolean isSTUNEnabled() {
        boolean res = false;
        try {
            // The wrapper returns an integer; only 1 counts as enabled.
            res = mConfig.getStunEnabled() == 1;
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return res;
    }

    public void setSTUNEnabled(boolean val) {
        try {
            mConfig.setPreferenceBooleanValue("enable_stun", val);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public String getSTUNServer() {
        String val = null;
        try {
            val = mConfig.getPreferenceStringValue("stun_server");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return val;
    }

    public void setSTUNServer(String val) {
        try {
            mConfig.setPreferenceStringValue("stun_server", val);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void setTLSMethod(TLSMethod method) {
        try {
            mConfig.setPreferenceStringValue("tls_method", String.valueOf(method.getMethod()));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public TLSMethod getTLSMethod() {
        // Converts the stored integer through TLSMethod.valueOf and does not catch exceptions,
        // unlike most getters here.
        return TLSMethod.valueOf(mConfig.getTLSMethod());
    }

    public void setTLSCAListFile(String file) {
        try {
            mConfig.setPreferenceStringValue("ca_list_file", file);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public String getTLSCAListFile() {
        return mConfig.getPreferenceStringValue("ca_list_file");
    }

    public void setTLSServerName(String name) {
        try {
            mConfig.setPreferenceStringValue("network_tls_server_name", name);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public String getTLSServerName() {
        return mConfig.getPreferenceStringValue("network_tls_server_name");
    }

    public void setTLSVerifyServer(boolean verifyServer) {
        try {
            mConfig.setPreferenceBooleanValue("tls_verify_server", verifyServer);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }


    public boolean isTLSVerifyServer() {
        return mConfig.getPreferenceBooleanValue("tls_verify_server");
    }


    public boolean isICEEnabled() {
        boolean res = false;
        try {
            // As with STUN, only an integer 1 means enabled.
            res = mConfig.getIceEnabled() == 1;
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }

        return res;
    }

    public void setICEEnabled(boolean val) {
        try {
            mConfig.setPreferenceBooleanValue("enable_ice", val);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean isTURNEnabled() {
        boolean res = false;
        try {
            // Only 1 counts as enabled; any exception gives false.
            res = mConfig.getTurnEnabled() == 1;
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }

    public void setTURNEnabled(boolean val) {
        try {
            mConfig.setPreferenceBooleanValue("enable_turn", val);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public String getTURNServer() {
        String res = null;
        try {
            res = mConfig.getTurnServer();
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }

    public void setTURNServer(String val) {
        try {
            mConfig.setPreferenceStringValue("turn_server", val);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public String getTURNUsername() {
        String res = null;
        try {
            res = mConfig.getPreferenceStringValue("turn_username");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }

    public void setTURNUsername(String val) {
        try {
            mConfig.setPreferenceStringValue("turn_username", val);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public String getTURNPassword() {
        String res = null;
        try {
            res = mConfig.getPreferenceStringValue("turn_password");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }

    public void setTURNPassword(String val) {
        try {
            mConfig.setPreferenceStringValue("turn_password", val);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean isNetworkSelected(NetworkType networkType) {
        boolean res = false;
        try {
            // Selected only when both the incoming and the outgoing flag for this network type are
            // true; one flag alone gives false.
            res = mConfig.getPreferenceBooleanValue(networkType.getInParamName()) &&
                    mConfig.getPreferenceBooleanValue(networkType.getOutParamName());
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }

    public void setNetworkSelected(NetworkType networkType, boolean selected) {
        try {
            // Both flags are written with the same value, which keeps isNetworkSelected in step
            // with the last call.
            mConfig.setPreferenceBooleanValue(networkType.getInParamName(), selected);
            mConfig.setPreferenceBooleanValue(networkType.getOutParamName(), selected);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public short getCodecPriority(Codec codec, String codecBandType, short defValue) {
        // Returns -1 when the lookup throws. defValue is passed to the wrapper as a string.
        short res = -1;
        try {
            res = mConfig.getCodecPriority(codec.getName(), codecBandType, Short.toString(defValue));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }

    public void setCodecPriority(Codec codec, String codecBandType, short priority) {
        try {
            mConfig.setCodecPriority(codec.getName(), codecBandType, Short.toString(priority));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void setCodecPriority(Codec codec, short priority) {
        // Writes one priority for both the narrowband and the wideband table.
        setCodecPriority(codec, CODEC_NB, priority);
        setCodecPriority(codec, CODEC_WB, priority);
    }

    public String getCodecType() {
        String codecBandType = null;
        final NetworkInfo connectionInfo = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Without an active network there is no key to look up, so null is returned.
        if (connectionInfo == null) {
            return null;
        }
        try {
            // The preference key depends on the active network's type and subtype, so the same
            // device can give different band types on different networks.
            codecBandType = mConfig.getPreferenceStringValue(SipConfigManager.getBandTypeKey(
                    connectionInfo.getType(), connectionInfo.getSubtype()
            ));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return codecBandType;
    }

    public Codec[] getCodecList() {
        // Every codec the enum defines, whatever priority it has.
        return Codec.values();
    }

    public String getUserAgent() {
        String res = null;
        try {
            res = mConfig.getUserAgent();
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }

    public void setUserAgent(String userAgent) {
        try {
            mConfig.setPreferenceStringValue("user_agent", userAgent);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }


    private boolean isValidPort(int value) {
        // Accepts 0 to 65534; getSipPort uses it to decide when to fall back to the default.
        return (value >= 0 && value < 65535);
    }

    public int getSipPort() {
        // Only UDP reads the UDP port key; TCP and TLS both read the TCP port key.
        final String field =
                (getSignalingTransport().equals(SignalingTransportType.UDP))
                        ? "network_udp_transport_port" : "network_tcp_transport_port";

        int res = 0;
        try {
            res = mConfig.getPreferenceIntegerValue(field);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        if (!isValidPort(res)) {
            // An out-of-range stored port is replaced by the default string for the same key,
            // parsed as an integer. An exception during the read leaves res at 0, which counts as
            // valid, so 0 is returned.
            res = Integer.parseInt(PreferencesWrapper.STRING_PREFS.get(field));
        }
        return res;
    }

    public void setSipPort(int value) {
        try {
            // One value is written to the UDP, TCP and TLS port keys, so the three always match
            // after this call.
            mConfig.setPreferenceStringValue("network_udp_transport_port", String.valueOf(value));
            mConfig.setPreferenceStringValue("network_tcp_transport_port", String.valueOf(value));
            mConfig.setPreferenceStringValue("network_tls_transport_port", String.valueOf(value));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void setRtpPort(int value) {
        try {
            mConfig.setPreferenceStringValue("network_rtp_port", String.valueOf(value));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public int getRtpPort() {
        int res = 0;
        try {
            res = mConfig.getPreferenceIntegerValue("network_rtp_port");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }


    public void setRingtone(String ringtone) {
        try {
            mConfig.setPreferenceStringValue("ringtone", ringtone);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }


    public void setRingtone(String number, String ringtone) {
        try {
            // The key is "ringtone_" followed by the simple contact form of the number, so
            // different spellings of one contact share a ringtone.
            mConfig.setPreferenceStringValue(String.format("%s_%s", "ringtone", SipUri.getSipNumberSimpleContact(number)), ringtone);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public void onDestroy() {

    }

    public String getRingtone() {
        String ringtone = null;
        try {
            ringtone = mConfig.getRingtone();
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return ringtone;
    }

    public String getRingtone(String number) {
        String ringtone = getRingtone();
        try {
            // Falls back to the global ringtone when no per-number key is stored or when the
            // lookup throws.
            ringtone = mConfig.getPreferenceStringValue(String.format("%s_%s", "ringtone", SipUri.getSipNumberSimpleContact(number)), ringtone);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return ringtone;
    }


    public boolean isVideoCallEnabled() {
        boolean res = false;
        try {
            res = mConfig.getPreferenceBooleanValue("use_video");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }

    public void setVideoCallEnabled(boolean res) {
        try {
            mConfig.setPreferenceBooleanValue("use_video", res);
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }


    public void setSignallingTransport(SignalingTransportType type) {
        try {
            // Stores the transport's integer as a string; getSignalingTransport reads it back as
            // an integer.
            mConfig.setPreferenceStringValue("signaling_transport", String.valueOf(type.getValue()));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public SignalingTransportType getSignalingTransport() {
        // UDP's value is used only if the read throws; otherwise the stored value decides, and an
        // unknown one yields null.
        int value = SignalingTransportType.UDP.getValue();
        try {
            value = (mConfig.getPreferenceIntegerValue("signaling_transport"));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return SignalingTransportType.getTypeByValue(value);
    }

    public boolean isConnectivityValid() {
        // Starts false and ends true when either the incoming or the outgoing connection check
        // passes.
        boolean res = false;
        try {
            //Check incoming connection
            res = mConfig.isValidConnectionForIncoming();
            //Check outgoing connection
            res |= mConfig.isValidConnectionForOutgoing();
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }

    public void setUseSRTP(boolean use_srtp) {
        try {
            // Stored as "1" or "0".
            mConfig.setPreferenceStringValue("use_srtp", use_srtp ? "1" : "0");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean isUseSRTP() {
        boolean res = false;
        try {
            // Any stored value other than "0" counts as enabled, so a value of "2" also reads as
            // true.
            res = !mConfig.getPreferenceStringValue("use_srtp").equalsIgnoreCase("0");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }


    /**
     * Set zrtp
     *
     * @param use_zrtp zrtp use or not
     */
    public void setUseZRTP(boolean use_zrtp) {
        try {
            // Enabled is stored as "2" and disabled as "1", not as "1" and "0".
            mConfig.setPreferenceStringValue("use_zrtp", use_zrtp ? "2" : "1");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    public boolean isUseZRTP() {
        boolean res = false;
        try {
            // Any value other than "1" reads as enabled.
            res = !mConfig.getPreferenceStringValue("use_zrtp").equalsIgnoreCase("1");
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return res;
    }


    public int getRegisterTimeout() {
        int result = -1;
        try {
            // Returns -1 when the stored text is not an integer. Other exceptions are not caught.
            result = Integer.valueOf(mConfig.getPreferenceStringValue("tsx_rtd_timeout"));
        } catch (NumberFormatException e) {
            // eat
        }
        return result;
    }

    public int getHangupTimeout() {
        int result = -1;
        try {
            // Reads "tsx_btd_timeout", one of the two keys setHangupTimeout writes; -1 when it
            // does not parse.
            result = Integer.valueOf(mConfig.getPreferenceStringValue("tsx_btd_timeout"));
        } catch (NumberFormatException e) {
            // eat
        }
        return result;
    }


    public int getKeepAliveInterval(SignalingTransportType transport) {
        int result;
        // Each transport reads its own keep-alive getter from the wrapper.
        switch (transport) {
            case UDP:
                result = mConfig.getUdpKeepAliveInterval();
                break;
            case TCP:
                result = mConfig.getTcpKeepAliveInterval();
                break;
            case TLS:
                result = mConfig.getTlsKeepAliveInterval();
                break;
            default:
                // Reached only for a constant not listed above, which falls back to the UDP
                // interval.
                result = mConfig.getUdpKeepAliveInterval();
        }
        return result;
    }


    public void setKeepAliveInterval(SignalingTransportType transport, int ms) {
        // Each transport has a wifi key and a mobile key, and both get the same interval.
        switch (transport) {
            case UDP:
                mConfig.setPreferenceStringValue("keep_alive_interval_wifi", String.valueOf(ms));
                mConfig.setPreferenceStringValue("keep_alive_interval_mobile", String.valueOf(ms));
                break;
            case TCP:
                mConfig.setPreferenceStringValue("tcp_keep_alive_interval_wifi", String.valueOf(ms));
                mConfig.setPreferenceStringValue("tcp_keep_alive_interval_mobile", String.valueOf(ms));
                break;
            case TLS:
                mConfig.setPreferenceStringValue("tls_keep_alive_interval_wifi", String.valueOf(ms));
                mConfig.setPreferenceStringValue("tls_keep_alive_interval_mobile", String.valueOf(ms));
                break;
        }
    }

    public void setRegisterTimeout(int timeout) {
        // Values below -1 are ignored; -1 and above are stored as strings.
        if (timeout >= -1)
            mConfig.setPreferenceStringValue("tsx_rtd_timeout", String.valueOf(timeout));
    }

    public void setHangupTimeout(int timeout) {
        // Values below -1 are ignored; otherwise one value goes to both "tsx_ctd_timeout" and
        // "tsx_btd_timeout".
        if (timeout >= -1) {
            mConfig.setPreferenceStringValue("tsx_ctd_timeout", String.valueOf(timeout));
            mConfig.setPreferenceStringValue("tsx_btd_timeout", String.valueOf(timeout));
        }

    }

    public void enableRingtone(boolean enable) {
        mConfig.setPreferenceBooleanValue("enable_ringtone", enable);
    }

    public void enableRingbacktone(boolean enable) {
        // Stored as "1" or "0" so isRingbackToneEnabled can read it as an integer.
        mConfig.setPreferenceStringValue("use_native_ringback_tone", enable ? "1" : "0");
    }

    public boolean isRingbackToneEnabled() {
        // An unset key defaults to 1, so ringback is enabled until this is set to "0".
        return mConfig.getPreferenceIntegerValue("use_native_ringback_tone", 1) == 1;
    }

    /**
     * Set DTMF mode
     *
     * @param mode DTMF mode
     */
    public void setDTMFmode(DTMF_MODE mode) {
        try {
            // The ordinal is stored, e.g. INBAND as "2", so getDTMFmode can index values() with
            // it.
            mConfig.setPreferenceStringValue("dtmf_mode", String.valueOf(mode.ordinal()));
        } catch (Exception e) {
            Log.e(THIS_FILE, e.getMessage());
        }
    }

    /**
     * Get DTMF mode
     *
     * @return DTMF mode
     */
    public DTMF_MODE getDTMFmode() {
        // Not wrapped in a try: a non-numeric value throws NumberFormatException, and a number
        // outside 0 to 3 throws an index exception.
        int ordinal = Integer.valueOf(mConfig.getPreferenceStringValue("dtmf_mode"));
        return DTMF_MODE.values()[ordinal];
    }


    public void setVideoQualityMode(VIDEO_QUALITY_MODE mode) {
        // Each mode writes capture size, H.264 profile and level together, so the three keys
        // change as one set.
        switch(mode){
            case VIDEO_MODE_720_480: {
                mConfig.setPreferenceStringValue("video_capture_size", "720x480@15");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "22");
            }break;
            case VIDEO_MODE_1280_720: {
                mConfig.setPreferenceStringValue("video_capture_size", "1280x720@15");
                mConfig.setPreferenceStringValue("codec_h264_profile", "66");
                mConfig.setPreferenceStringValue("codec_h264_level", "31");
            }break;
        // VIDEO_MODE_DEFAULT and VIDEO_MODE_352_288 both land here.
        default:
            //Default mode: 352x288
            mConfig.setPreferenceStringValue("video_capture_size", "352x288@30");
            mConfig.setPreferenceStringValue("codec_h264_profile", "66");
            mConfig.setPreferenceStringValue("codec_h264_level", "20");
            break;
        }
    


    }
    
    public VIDEO_QUALITY_MODE getVideoQualityMode() {
        VIDEO_QUALITY_MODE res;
        // Only the capture size is read back; an unset key counts as the 352x288 setting.
        String codecSize = mConfig.getPreferenceStringValue("video_capture_size", "352x288@30");
        if ("720x480@15".equals(codecSize))
        {
            res = VIDEO_QUALITY_MODE.VIDEO_MODE_720_480;
        }else if ("1280x720@15".equals(codecSize)){
            res = VIDEO_QUALITY_MODE.VIDEO_MODE_1280_720;
        }else{
            // Any string other than the two exact values above maps here, including a size written
            // elsewhere in a different form.
            res = VIDEO_QUALITY_MODE.VIDEO_MODE_352_288;
        }

        return res;
    }
}
