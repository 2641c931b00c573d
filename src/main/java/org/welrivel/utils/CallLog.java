/*
 * Copies one calllogs row from ContentValues into final fields, turning each missing numeric
 * column into 0 and the hangup column into a boolean.
 */
package org.welrivel.utils;

import android.content.ContentValues;

/**
 * One row of the call log: remote contact, account, start date, duration, direction and how the
 * call ended.
 */
public class CallLog {
    public static final int INCOMING_TYPE = 1;
    public static final int OUTGOING_TYPE = 2;
    public static final int MISSED_TYPE = 3;

    private final long id;
    private final String accountId;
    private final String remoteContact;
    private final long date;
    private final long duration;
    private final int type;
    private final int statusCode;
    private final boolean localHangup;

    public CallLog(ContentValues cv) {
        id = longOf(cv, "_id");
        accountId = cv.getAsString("account_id");
        remoteContact = cv.getAsString("number");
        date = longOf(cv, "date");
        duration = longOf(cv, "duration");
        // type and status_code are read as long and narrowed to int, so a row that lacks either
        // gives 0, which matches none of the three type constants.
        type = (int) longOf(cv, "type");
        statusCode = (int) longOf(cv, "status_code");
        // Only a stored 1 counts as a local hangup; 0, any other value or a missing column give
        // false.
        localHangup = longOf(cv, "is_local_hangup") == 1;
    }

    /**
     * getAsLong also converts a numeric string and returns null for a missing or unconvertible
     * value, which becomes 0 here.
     */
    private static long longOf(ContentValues cv, String key) {
        Long value = cv.getAsLong(key);
        return value == null ? 0 : value;
    }

    public long getId() {
        return id;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public long getDate() {
        return date;
    }

    /**
     * Seconds from answer to end; 0 for a call never answered.
     */
    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isLocalHangup() {
        return localHangup;
    }
}
