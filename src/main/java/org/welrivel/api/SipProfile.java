/*
 * Mirrors one row of the accounts table in public fields and converts both ways. The Cursor
 * constructor reads each column by name, getDbContentValues writes them back, and
 * getProfileFromDbId loads a row by id. The field initialisers are a new profile's defaults, but
 * the Cursor constructor uses its own for absent columns. For example, reg_timeout is 300 when new
 * but 0 when absent, and allow_contact_rewrite and use_rfc5626 become false.
 */
package org.welrivel.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import org.welrivel.sdk.AbtoApplication;

/**
 * A SIP account as stored in the accounts table.
 */
public class SipProfile {
    /**
     * Marks a profile not yet stored: getDbContentValues leaves _id out and getProfileFromDbId
     * returns null without querying.
     */
    public static final long INVALID_ID = -1;

    public static final Uri ACCOUNT_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts");
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts/");
    public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/accounts_status");

    public long id = INVALID_ID;
    public boolean active = false;
    public String wizard = "";
    public String display_name = "";
    /** the account's own address, e.g. "<sip:100@example.org>" */
    public String acc_id;
    /** the registrar, e.g. "sip:example.org" */
    public String reg_uri;
    public int reg_timeout = 300;
    public String[] proxies;
    public String realm;
    public String scheme;
    public String username;
    public int datatype;
    /** the password when datatype is 0 */
    public String data;
    public int transport = 1;
    public boolean allow_contact_rewrite = true;
    public boolean allow_via_rewrite = false;
    public int contact_rewrite_method = 2;
    public boolean use_rfc5626 = true;
    public int use_srtp = 0;
    public String contactDetails;
    public String contactDetailsUri;

    public SipProfile() {
    }

    public SipProfile(Cursor c) {
        ContentValues cv = new ContentValues();
        android.database.DatabaseUtils.cursorRowToContentValues(c, cv);
        id = longOf(cv, "_id", INVALID_ID);
        // True only for a stored 1; 0, any other number or an absent column give false.
        active = longOf(cv, "active", 0) == 1;
        // String columns have no fallback, so an absent wizard or display_name becomes null
        // instead of the empty default.
        wizard = cv.getAsString("wizard");
        display_name = cv.getAsString("display_name");
        acc_id = cv.getAsString("acc_id");
        reg_uri = cv.getAsString("reg_uri");
        reg_timeout = (int) longOf(cv, "reg_timeout", 0);
        String proxy = cv.getAsString("proxy");
        // TextUtils.split takes a regex, hence the escaped bar: "sip:a|sip:b" gives two entries,
        // while an empty or null column gives null rather than an empty array.
        proxies = TextUtils.isEmpty(proxy) ? null : TextUtils.split(proxy, "\\|");
        realm = cv.getAsString("realm");
        scheme = cv.getAsString("scheme");
        username = cv.getAsString("username");
        datatype = (int) longOf(cv, "datatype", 0);
        data = cv.getAsString("data");
        transport = (int) longOf(cv, "transport", 1);
        allow_contact_rewrite = longOf(cv, "allow_contact_rewrite", 0) == 1;
        allow_via_rewrite = longOf(cv, "allow_via_rewrite", 0) == 1;
        contact_rewrite_method = (int) longOf(cv, "contact_rewrite_method", 2);
        use_rfc5626 = longOf(cv, "use_rfc5626", 0) == 1;
        use_srtp = (int) longOf(cv, "use_srtp", 0);
        contactDetails = cv.getAsString("contact_details");
        contactDetailsUri = cv.getAsString("contact_details_uri");
    }

    private static long longOf(ContentValues cv, String key, long defaultValue) {
        // getAsLong gives null for an absent key, a NULL value or text that is not a number; each
        // of these falls back to defaultValue.
        Long value = cv.getAsLong(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The row values; the id is left out while the profile has none, so an insert assigns it.
     */
    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        // Without _id, an insert lets the table assign the id.
        if (id != INVALID_ID) {
            cv.put("_id", id);
        }
        cv.put("active", active ? 1 : 0);
        cv.put("wizard", wizard);
        cv.put("display_name", display_name);
        cv.put("acc_id", acc_id);
        cv.put("reg_uri", reg_uri);
        cv.put("reg_timeout", reg_timeout);
        // Joined with the same bar that the Cursor constructor splits on; an empty array is
        // written as an empty string and so reads back as null.
        cv.put("proxy", proxies == null ? null : TextUtils.join("|", proxies));
        cv.put("realm", realm);
        cv.put("scheme", scheme);
        cv.put("username", username);
        cv.put("datatype", datatype);
        cv.put("data", data);
        cv.put("transport", transport);
        cv.put("allow_contact_rewrite", allow_contact_rewrite ? 1 : 0);
        cv.put("allow_via_rewrite", allow_via_rewrite ? 1 : 0);
        cv.put("contact_rewrite_method", contact_rewrite_method);
        cv.put("use_rfc5626", use_rfc5626 ? 1 : 0);
        cv.put("use_srtp", use_srtp);
        cv.put("contact_details", contactDetails);
        cv.put("contact_details_uri", contactDetailsUri);
        return cv;
    }

    /**
     * The registrar host (with its port, if any) the account belongs to.
     */
    public String getSipDomain() {
        // parseSipUri treats a part without '@' as the host, so "sip:example.org:5060" gives
        // "example.org:5060", and a null reg_uri gives an empty string.
        return SipUri.parseSipUri(reg_uri).domain;
    }

    /**
     * Null when no account row has this id.
     */
    public static SipProfile getProfileFromDbId(Context ctx, long accountId, String[] projection) {
        SipProfile profile = null;
        if (accountId != INVALID_ID) {
            // The application object must be an AbtoApplication; the query goes to the provider it
            // returns.
            Cursor c = ((AbtoApplication) ctx.getApplicationContext()).getContentProvider().query(
                    ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId), projection, null, null, null);
            if (c != null) {
                try {
                    // Only the first row is read; a null or empty cursor leaves the result null.
                    if (c.moveToFirst()) {
                        profile = new SipProfile(c);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return profile;
    }
}
