/*
 * Turns one row of the messages table into an immutable object and builds the column values for a
 * new row. The constructor reads each column by name. toContentValues writes the same columns plus
 * mime_type and derives contact from the receiver.
 */
package org.welrivel.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * A text message as stored in the messages table. "contact" is the bare address of the receiver
 * ("sip:100@host"), so one conversation is the rows sent by either side to the other.
 */
public class SipMessage {
    public static final Uri MESSAGE_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/messages");
    public static final Uri MESSAGE_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/messages/");

    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    /** status of a sent message until the far end answers */
    public static final int STATUS_PENDING = -1;

    private final long id;
    private final String from;
    private final String fullFrom;
    private final String to;
    private final String contact;
    private final String body;
    private final int type;
    private final long date;
    private final int status;
    private final boolean read;

    public SipMessage(Cursor c) {
        ContentValues cv = new ContentValues();
        // The cursor must already be on a row; copying it into ContentValues lets each column be
        // read by name and converted by type.
        DatabaseUtils.cursorRowToContentValues(c, cv);
        // A missing or NULL numeric column yields null here, and unboxing it into the primitive
        // field throws, so the projection must include _id, type, date, status and read.
        id = cv.getAsLong("_id");
        from = cv.getAsString("sender");
        fullFrom = cv.getAsString("full_sender");
        to = cv.getAsString("receiver");
        contact = cv.getAsString("contact");
        body = cv.getAsString("body");
        type = cv.getAsInteger("type");
        date = cv.getAsLong("date");
        status = cv.getAsInteger("status");
        // Any stored value other than 1 reads as unread.
        read = cv.getAsInteger("read") == 1;
    }

    public static ContentValues toContentValues(String from, String fullFrom, String to, String body, int type,
                                                long date, int status, boolean read) {
        ContentValues cv = new ContentValues();
        cv.put("sender", from);
        cv.put("full_sender", fullFrom);
        cv.put("receiver", to);
        // For "Bob" <sip:100@host> the parse gives user 100 and domain host, and toString(false)
        // gives <sip:100@host>. The regex then strips the outer brackets to leave sip:100@host; a
        // transport parameter stays in.
        cv.put("contact", SipUri.parseSipContact(to).toString(false).replaceAll("^<|>$", ""));
        cv.put("body", body);
        // mime_type is always text/plain and is not read back by the constructor.
        cv.put("mime_type", "text/plain");
        cv.put("type", type);
        cv.put("date", date);
        cv.put("status", status);
        cv.put("read", read ? 1 : 0);
        return cv;
    }

    public long getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getFullFrom() {
        return fullFrom;
    }

    public String getTo() {
        return to;
    }

    public String getContact() {
        return contact;
    }

    public String getBody() {
        return body;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    /** the SIP answer code for a sent message, STATUS_PENDING until it comes */
    public int getStatus() {
        return status;
    }

    public boolean isRead() {
        return read;
    }
}
