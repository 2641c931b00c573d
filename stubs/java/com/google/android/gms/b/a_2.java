// Stand-in for Google Cloud Messaging's client (GoogleCloudMessaging), which no registry serves,
// under the name its callers use: one instance per process, the registration token of this app
// install, and the message type a received push intent carries ("gcm" for an ordinary message when
// the intent names none).
package com.google.android.gms.b;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class a_2 {

    private static a_2 instance;
    private final String packageName;
    private String token;

    private a_2(Context context) {
        packageName = context.getApplicationContext().getPackageName();
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null) instance = new a_2(context);
        return instance;
    }

    /** Registers this install for pushes from the senders; the same token on every call. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("INVALID_SENDER");
        if (token == null) token = packageName + ":" + UUID.randomUUID().toString().replace("-", "");
        return token;
    }

    /** The message type of a received push intent. */
    public String a(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
