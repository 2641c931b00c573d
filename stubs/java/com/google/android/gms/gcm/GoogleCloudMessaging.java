// Stand-in for Google Cloud Messaging's client (GoogleCloudMessaging), which no registry serves:
// one instance per process, the registration token of this app install, and the message type a
// received push intent carries (MESSAGE_TYPE_MESSAGE for an ordinary message when the intent names
// none).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static GoogleCloudMessaging instance;
    private final String packageName;
    private String token;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getApplicationContext().getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging(context);
        return instance;
    }

    /** Registers this install for pushes from the senders; the same token on every call. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("INVALID_SENDER");
        if (token == null) token = packageName + ":" + UUID.randomUUID().toString().replace("-", "");
        return token;
    }

    /** The message type of a received push intent. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
