package com.selvirex.fun_call.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selvirex.fun_call.objects.receive.JsonGetCallerInfo;
import com.selvirex.fun_call.objects.receive.Recordings;
import com.selvirex.fun_call.utiles.PreferencesManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test users on the backend stand-in, as the app would have them after earlier runs. */
final class Users {
    private Users() {}

    /** A user the backend has just met, stored as the app's own (id and caller info). */
    static String signIn() throws Exception {
        JsonObject in = new JsonObject();
        in.addProperty("device", "android");
        String answer = post("get_caller_info.php", in);
        JsonGetCallerInfo info = new Gson().fromJson(answer, JsonGetCallerInfo.class);
        PreferencesManager prefs = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setEmail(info.set_userid);
        prefs.setCallerInfo(info);
        return info.set_userid;
    }

    /** A call the user placed earlier. */
    static void placedCall(String user, String number, boolean recorded) throws Exception {
        JsonObject in = new JsonObject();
        in.addProperty("email", user);
        in.addProperty("dial_number", number);
        in.addProperty("starting_pitch", "high");
        in.addProperty("record_call", recorded);
        post("get_call_params.php", in);
    }

    /** A store purchase of the product sku the app reported earlier. */
    static void bought(String user, String sku) throws Exception {
        JsonObject in = new JsonObject();
        in.addProperty("email", user);
        in.addProperty("signature", "signed");
        in.addProperty("order_json", "{\"productId\":\"" + sku + "\",\"orderId\":\"" + user + sku + "\"}");
        post("user_purchase_android.php", in);
    }

    /** The user's newest call record id. */
    static String latestRecord(String user) throws Exception {
        JsonObject in = new JsonObject();
        in.addProperty("user_id", user);
        in.addProperty("offset_uniqueid", "");
        return new Gson().fromJson(post("get_call_history.php", in), Recordings.class).call_history.get(0).uniqueid;
    }

    private static String post(String page, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.voice-service.example/" + page).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder s = new StringBuilder();
            for (int ch; (ch = in.read()) >= 0; ) s.append((char) ch);
            return s.toString();
        }
    }

    /**
     * Sends the app's requests from now on through proxy (Proxy.NO_PROXY: straight, as the system's
     * selector does), and answers the urls they were for, as the system's proxy selector is asked.
     */
    static List<URI> route(Proxy proxy) {
        return route(proxy, 0);
    }

    /** As route(proxy), on a slow network: each connection waits delayMillis first. */
    static List<URI> route(Proxy proxy, long delayMillis) {
        List<URI> asked = new CopyOnWriteArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return asked;
    }

    /** Runs the main looper for millis of real time, as threads post to it. */
    static void idleRealTime(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on it), for up to 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
