package org.welrivel.api;

import android.net.Uri;

public final class SipManager {
    public static final String AUTHORITY = "org.welrivel.db";

    public static final Uri CALLLOG_URI = Uri.parse("content://" + AUTHORITY + "/calllogs");
    public static final Uri CALLLOG_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/calllogs/");

    private SipManager() {
    }

    /**
     * The ordinal is the presence code sent by setPresence and received in ON_BUDDY_STATE.
     */
    public enum PresenceStatus {
        UNKNOWN, ONLINE, OFFLINE, BUSY, AWAY
    }
}
