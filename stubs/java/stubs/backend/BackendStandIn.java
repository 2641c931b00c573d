/*
 * Stand-in for the app's backend: the servers behind the .example host names the app posts to
 * (api.voicepitch.example, api.voiceapp.example, api.service.example, api.voice-service.example,
 * backend.example). It serves HTTP on port 80 and HTTPS on port 443 of this machine (the host names
 * are pointed here by -Djdk.net.hosts.file=stubs/hosts) and answers each path the app calls from
 * the request and a small in-memory state: users by id, their credit, recording credit, calls and
 * recordings, registered numbers and registration codes. Request bodies that are not JSON are read
 * back as the Base64 that BodyEncodingInterceptor sends.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStandIn {
    /** Set once a JVM serves, so a second class loader (another Robolectric sandbox) does not bind again. */
    private static final String SERVING = "stubs.backend.serving";
    private static final String LAST_CODE = "stubs.backend.lastRegisterCode";

    private static final int NEW_USER_CREDIT = 3;          // minutes given on first contact
    private static final int NEW_USER_RECORDINGS = 1;      // recordings a new user may download
    private static final int SHARE_BONUS = 2;              // minutes for the first share report
    private static final int REGISTER_PRICE = 1;           // minutes a registered caller id costs
    private static final int PAGE = 10;                    // records per get_call_history page
    private static final String[] PITCHES = {"lowest", "low", "regular", "high", "highest"};
    private static final String[][] SOUNDS = {{"1", "Laugh"}, {"2", "Applause"}, {"3", "Dog bark"},
            {"4", "Baby cry"}, {"5", "Police siren"}, {"6", "Door bell"}};
    /** The products the app sells and what each adds: call minutes or recordings. */
    private static final Map<String, Integer> CREDIT_PACKS = new LinkedHashMap<>();
    private static final Map<String, Integer> RECORDING_PACKS = new LinkedHashMap<>();
    static {
        int[] minutes = {5, 10, 20, 50, 100, 200};
        for (int i = minutes.length - 1; i >= 0; i--) CREDIT_PACKS.put("code_" + i, minutes[i]);
        int[] records = {1, 5, 10};
        for (int i = 0; i < records.length; i++) RECORDING_PACKS.put("record_code_" + i, records[i]);
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();
    private static final Map<String, User> USERS = new HashMap<>();
    private static int recordSeq = 1000;
    private static boolean started;

    private static final class User {
        String id;
        int credit = NEW_USER_CREDIT;
        int recordingCredit = NEW_USER_RECORDINGS;
        String callerIdType = "default";
        String number;                  // registered caller id
        String pendingNumber;
        String pendingCode;
        String pitch = "regular";
        String pushToken;
        boolean shared;
        final Set<String> orders = new HashSet<>();
        final List<Call> calls = new ArrayList<>();   // newest first
    }

    private static final class Call {
        String uniqueid;
        String number;
        String startDate;
        String pitch;
        String recPurchased;            // "0" recorded, not bought; "1" bought; "2" not recorded
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private BackendStandIn() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend: serving http :80 and https :443");
        Thread.currentThread().join();
    }

    /** Serves HTTP on port 80 and HTTPS on 443 of this machine; once per JVM, later calls return. */
    public static synchronized void start() throws Exception {
        if (started || "true".equals(System.getProperty(SERVING))) {
            return;
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        // A port held by another JVM is retried once a second for up to 120 s.
        HttpServer http = null;
        HttpsServer https;
        for (int attempt = 1; ; attempt++) {
            try {
                http = HttpServer.create(new InetSocketAddress(local, 80), 0);
                https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
                break;
            } catch (BindException e) {
                if (http != null) http.stop(0);
                http = null;
                if (attempt >= 120) throw e;
                Thread.sleep(1000);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", BackendStandIn::handle);
            server.setExecutor(pool);
            server.start();
        }
        started = true;
        System.setProperty(SERVING, "true");
    }

    /** The last registration code sent (it reaches the user by a phone call), for tests. */
    public static String lastRegisterCode() {
        return System.getProperty(LAST_CODE);
    }

    // The key pair made at build time (pom: keytool into ${build.dir}/backend.jks) is the one the
    // clients trust through javax.net.ssl.trustStore. The JDK's own TLS serves it (under Robolectric
    // only with Conscrypt off, robolectric.properties: as first provider it breaks the JDK's TLS).
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore", "target/backend.jks");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject body = body(exchange.getRequestBody());
            synchronized (LOCK) {
                reply = route(path, query, body);
            }
        } catch (RuntimeException e) {
            reply = json(400, status("error", "Bad request: " + e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        System.out.println("backend: " + exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("Host") + path + " -> " + reply.code);
    }

    private static Reply route(String path, Map<String, String> query, JsonObject in) {
        switch (path) {
            case "/get_caller_info.php":
                return callerInfo(in);
            case "/get_call_params.php":
                return callParams(in);
            case "/send_push_token.php":
                return pushToken(in);
            case "/send_incall_sounds.php":
                return sounds(in);
            case "/register_user.php":
                return register(in);
            case "/user_purchase_android.php":
                return purchase(in);
            case "/user_share.php":
                return share(in);
            case "/get_call_history.php":
                return history(in);
            case "/delete_caller_history.php":
                return deleteRecord(in);
            case "/download_recording.php":
                return download(query);
            case "/support_page/index.php":
                return supportPage(query);
            case "/paypal/user_view.php":
                return accountPage(query);
            case "/terms.html":
                return text(200, "text/html", page("Terms of use", "<p>Fun Call places calls through its own"
                        + " servers and changes the pitch of your voice while you talk.</p><p>Calls use the credit"
                        + " of your account, one minute of credit for each minute of calling. Recorded calls are"
                        + " kept on our servers until you delete them.</p><p>Do not use the app to harass,"
                        + " threaten or deceive anyone. Accounts used that way are closed.</p>"));
            case "/video.html":
                return text(200, "text/html", page("How to use Fun Call", "<ol><li>Enter the number to call.</li>"
                        + "<li>Choose a voice, from lowest to highest.</li><li>Tick Record the call to keep it.</li>"
                        + "<li>Press Call, and change the voice any time during the call.</li></ol>"));
            case "/app":
                return text(200, "text/html", page("Fun Call", "<p>Call your friends with a funny voice: choose"
                        + " a pitch, change it during the call, play sounds and keep the recording.</p>"
                        + "<p>New users get " + NEW_USER_CREDIT + " free minutes.</p>"));
            default:
                return json(404, status("error", "No such page: " + path));
        }
    }

    // First contact (no or unknown id in "email") assigns an id, answered in set_userid.
    private static Reply callerInfo(JsonObject in) {
        User user = USERS.get(str(in, "email"));
        if (user == null) {
            user = new User();
            do {
                user.id = String.format("%08d", RANDOM.nextInt(100_000_000));
            } while (USERS.containsKey(user.id));
            USERS.put(user.id, user);
        }
        String type = str(in, "callerid_type");
        if (!type.isEmpty()) user.callerIdType = type;

        JsonObject out = status("ok", null);
        out.addProperty("set_userid", user.id);
        out.addProperty("credit", user.credit);
        out.addProperty("recording_credit", user.recordingCredit);
        out.addProperty("txt_price", "1 credit = 1 minute of calling");
        JsonObject register = new JsonObject();
        register.addProperty("enabled", true);
        register.addProperty("user_number", user.number);
        register.addProperty("clid_type", user.callerIdType);
        register.addProperty("register_price", REGISTER_PRICE + " credit");
        out.add("register_callerid", register);
        JsonArray exten = new JsonArray();
        exten.add(extension("voipsipsdk", user, "5060"));
        exten.add(extension("iaxsdk", user, "4569"));
        out.add("voip_exten", exten);
        JsonArray sounds = new JsonArray();
        for (String[] sound : SOUNDS) {
            JsonObject s = new JsonObject();
            s.addProperty("id", sound[0]);
            s.addProperty("text", sound[1]);
            sounds.add(s);
        }
        out.add("incall_sounds", sounds);
        JsonArray options = new JsonArray();
        for (String sku : CREDIT_PACKS.keySet()) options.add(sku);
        for (String sku : RECORDING_PACKS.keySet()) options.add(sku);
        out.add("purchase_options", options);
        // A suggestion opens the account page (paypal/user_view.php).
        JsonArray messages = new JsonArray();
        messages.add(suggestion(user.credit < NEW_USER_CREDIT ? "Only " + user.credit + " minutes left: get more"
                : "Your account: " + user.credit + " minutes", "account",
                "http://backend.example/paypal/user_view.php?user_id=" + user.id));
        out.add("message_list", messages);
        out.addProperty("resend_token", user.pushToken == null);
        return json(200, out);
    }

    private static JsonObject extension(String provider, User user, String port) {
        JsonObject e = new JsonObject();
        e.addProperty("provider", provider);
        e.addProperty("server", "api.voicepitch.example");
        e.addProperty("user", user.id);
        e.addProperty("pass", Integer.toHexString((user.id + provider).hashCode()));
        e.addProperty("port", port);
        return e;
    }

    private static JsonObject suggestion(String text, String action, String data) {
        JsonObject s = new JsonObject();
        s.addProperty("text", text);
        s.addProperty("action", action);
        s.addProperty("action_data", data);
        return s;
    }

    // A placed call is charged one minute up front; it may last as many minutes as the credit held.
    private static Reply callParams(JsonObject in) {
        User user = USERS.get(str(in, "email"));
        if (user == null) return unknownUser();
        String digits = digits(str(in, "dial_number"));
        if (digits.length() < 7) return json(200, status("error", "Please enter a valid phone number"));
        if (user.credit <= 0) return json(200, status("error", "You have no credit left. Buy credit to make calls."));
        String pitch = str(in, "starting_pitch");
        user.pitch = pitchIndex(pitch) >= 0 ? pitch : "regular";
        boolean record = in.has("record_call") && in.get("record_call").getAsBoolean();

        Call call = new Call();
        call.uniqueid = String.valueOf(++recordSeq);
        String dialled = str(in, "dial_number").trim();
        call.number = (dialled.startsWith("+") || dialled.startsWith("00") ? "+" : "") + digits;  // as dialled out
        call.startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        call.pitch = user.pitch;
        call.recPurchased = record ? "0" : "2";
        user.calls.add(0, call);

        JsonObject out = status("ok", null);
        out.addProperty("return_number", digits);
        out.addProperty("max_call_time", user.credit * 60);
        user.credit--;
        return json(200, out);
    }

    private static Reply pushToken(JsonObject in) {
        User user = USERS.get(str(in, "email"));
        if (user == null) return unknownUser();
        String token = str(in, "token");
        if (token.isEmpty()) return json(200, status("error", "No token"));
        user.pushToken = token;
        return json(200, status("ok", "Token saved"));
    }

    private static Reply sounds(JsonObject in) {
        User user = USERS.get(str(in, "email"));
        if (user == null) return unknownUser();
        String pitch = str(in, "set_pitch");
        if (!pitch.isEmpty()) {
            if (pitchIndex(pitch) < 0) return json(200, status("error", "Unknown pitch " + pitch));
            user.pitch = pitch;
            if (!user.calls.isEmpty()) user.calls.get(0).pitch = pitch;
            return json(200, status("ok", "Pitch set to " + pitch));
        }
        String id = str(in, "sound_id");
        for (String[] sound : SOUNDS) {
            if (sound[0].equals(id)) return json(200, status("ok", "Playing " + sound[1]));
        }
        return json(200, status("error", "Unknown sound " + id));
    }

    // Step one (number, no code) sends a code by phone call; step two (code, no number) checks it.
    private static Reply register(JsonObject in) {
        User user = USERS.get(str(in, "email"));
        if (user == null) return unknownUser();
        String number = str(in, "number");
        if (!number.isEmpty()) {
            if (digits(number).length() < 7) return json(200, status("error", "Please enter a valid phone number"));
            user.pendingNumber = number;
            user.pendingCode = String.format("%04d", RANDOM.nextInt(10000));
            System.setProperty(LAST_CODE, user.pendingCode);
            System.out.println("backend: calling " + number + " (" + str(in, "country")
                    + ") with registration code " + user.pendingCode + " for user " + user.id);
            return json(200, status("create_success", "We are calling " + number + " with your code"));
        }
        if (user.pendingCode == null) return json(200, status("error", "Please enter your number first"));
        if (!user.pendingCode.equals(str(in, "register_code"))) {
            return json(200, status("error", "Wrong code, please check the code you heard and try again"));
        }
        if (user.credit < REGISTER_PRICE) {
            return json(200, status("error", "Registering a number costs " + REGISTER_PRICE + " credit: please buy credit"));
        }
        user.credit -= REGISTER_PRICE;
        user.number = user.pendingNumber;
        user.callerIdType = "my_number";
        user.pendingNumber = null;
        user.pendingCode = null;
        JsonObject out = status("register_success", "Your number is registered");
        out.addProperty("user_number", user.number);
        return json(200, out);
    }

    // order_json is the store's purchase data: productId names the pack, orderId keeps a resent
    // purchase from being added twice.
    // The app shows this answer and share's as they are, so both are the message alone, as plain text.
    private static Reply purchase(JsonObject in) {
        User user = USERS.get(str(in, "email"));
        if (user == null) return message("Unknown user");
        if (str(in, "signature").isEmpty()) return message("Purchase is not signed");
        JsonObject order;
        try {
            order = new JsonParser().parse(str(in, "order_json")).getAsJsonObject();
        } catch (RuntimeException e) {
            return message("Unreadable purchase");
        }
        String sku = str(order, "productId");
        String orderId = str(order, "orderId").isEmpty() ? str(order, "purchaseToken") : str(order, "orderId");
        if (!CREDIT_PACKS.containsKey(sku) && !RECORDING_PACKS.containsKey(sku)) {
            return message("Unknown product " + sku);
        }
        if (!user.orders.add(sku + "/" + orderId)) {
            return message("This purchase was already added");
        }
        if (CREDIT_PACKS.containsKey(sku)) {
            user.credit += CREDIT_PACKS.get(sku);
            return message(CREDIT_PACKS.get(sku) + " minutes added, you have " + user.credit);
        }
        user.recordingCredit += RECORDING_PACKS.get(sku);
        return message(RECORDING_PACKS.get(sku) + " recordings added, you have " + user.recordingCredit);
    }

    private static Reply share(JsonObject in) {
        User user = USERS.get(str(in, "email"));
        if (user == null) return message("Unknown user");
        if (user.shared) return message("Thanks for sharing again");
        user.shared = true;
        user.credit += SHARE_BONUS;
        return message("Thanks for sharing by " + str(in, "type") + ": " + SHARE_BONUS + " free minutes added");
    }

    // Newest first; a page starts after offset_uniqueid (empty: the first page).
    private static Reply history(JsonObject in) {
        User user = USERS.get(str(in, "user_id"));
        if (user == null) return unknownUser();
        String offset = str(in, "offset_uniqueid");
        int from = 0;
        if (!offset.isEmpty()) {
            from = user.calls.size();
            for (int i = 0; i < user.calls.size(); i++) {
                if (user.calls.get(i).uniqueid.equals(offset)) from = i + 1;
            }
        }
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(from + PAGE, user.calls.size()); i++) {
            Call call = user.calls.get(i);
            JsonObject r = new JsonObject();
            r.addProperty("uniqueid", call.uniqueid);
            r.addProperty("dialout_name", call.number);
            r.addProperty("dialout_num", call.number);
            r.addProperty("start_date", call.startDate);
            r.addProperty("answered_time", "00:00");
            r.addProperty("rec_purchased", call.recPurchased);
            page.add(r);
        }
        JsonObject out = new JsonObject();
        out.addProperty("call_history_credit_text", user.recordingCredit + " recordings left");
        out.addProperty("download_credit", user.recordingCredit);
        out.add("call_history", page);
        return json(200, out);
    }

    private static Reply deleteRecord(JsonObject in) {
        User user = USERS.get(str(in, "user_id"));
        if (user == null) return unknownUser();
        Call call = find(user, str(in, "uniqueid"));
        if (call == null) return json(200, status("error", "No such recording"));
        user.calls.remove(call);
        return json(200, status("ok", "Deleted"));
    }

    // The first download of a recording uses one recording credit.
    private static Reply download(Map<String, String> query) {
        User user = USERS.get(query.getOrDefault("user_id", ""));
        Call call = user == null ? null : find(user, query.getOrDefault("uniqueid", ""));
        if (call == null || "2".equals(call.recPurchased)) {
            return text(404, "text/plain", "No such recording");
        }
        if ("0".equals(call.recPurchased)) {
            if (user.recordingCredit <= 0) return text(402, "text/plain", "No recording credit left");
            user.recordingCredit--;
            call.recPurchased = "1";
        }
        return new Reply(200, "audio/wav", wav(pitchIndex(call.pitch)));
    }

    // One and a half seconds of 8 kHz mono tone; the recorded pitch sets the tone.
    private static byte[] wav(int pitch) {
        int rate = 8000;
        int samples = rate * 3 / 2;
        double hz = 196 * Math.pow(1.5, Math.max(pitch, 0));
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.array();
    }

    private static Reply supportPage(Map<String, String> q) {
        User user = USERS.get(q.getOrDefault("user_id", ""));
        if (user == null) return text(404, "text/html", page("Support", "<p>No account with this id.</p>"));
        String details = "User id: " + user.id + ", " + q.getOrDefault("os", "") + " "
                + q.getOrDefault("os_version", "") + ", app " + q.getOrDefault("app_version", "") + ", "
                + q.getOrDefault("device_name", "") + ", " + q.getOrDefault("country", "");
        String mail = "mailto:support@voicepitch.example?subject=" + enc("Support request " + user.id)
                + "&body=" + enc(details);
        return text(200, "text/html", page("Support",
                "<p>" + html(details) + "</p><p>Credit: " + user.credit + " minutes, "
                        + user.recordingCredit + " recordings.</p><p><a href=\"" + html(mail)
                        + "\">Write to support</a></p>"));
    }

    private static Reply accountPage(Map<String, String> q) {
        User user = USERS.get(q.getOrDefault("user_id", ""));
        if (user == null) return text(404, "text/html", page("Your account", "<p>No account with this id.</p>"));
        StringBuilder packs = new StringBuilder("<ul>");
        for (Map.Entry<String, Integer> e : CREDIT_PACKS.entrySet()) {
            packs.append("<li>").append(e.getValue()).append(" minutes</li>");
        }
        for (Map.Entry<String, Integer> e : RECORDING_PACKS.entrySet()) {
            packs.append("<li>").append(e.getValue()).append(" recordings</li>");
        }
        return text(200, "text/html", page("Your account", "<p>User id: " + user.id + "</p><p>Credit: "
                + user.credit + " minutes</p><p>Recordings: " + user.recordingCredit + "</p><p>Packs:</p>"
                + packs + "</ul>"));
    }

    private static Call find(User user, String uniqueid) {
        for (Call call : user.calls) {
            if (call.uniqueid.equals(uniqueid)) return call;
        }
        return null;
    }

    private static int pitchIndex(String pitch) {
        for (int i = 0; i < PITCHES.length; i++) {
            if (PITCHES[i].equals(pitch)) return i;
        }
        return -1;
    }

    private static String digits(String number) {
        String d = number.replaceAll("[^0-9]", "");
        return number.trim().startsWith("00") ? d.substring(2) : d;
    }

    private static Reply unknownUser() {
        return json(200, status("error", "Unknown user"));
    }

    private static JsonObject status(String status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (text != null) o.addProperty("display_text", text);
        return o;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // JSON as sent, or the Base64 of it that BodyEncodingInterceptor sends.
    private static JsonObject body(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        if (!text.startsWith("{") && !text.startsWith("[")) {
            text = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
        }
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static Reply json(int code, JsonObject o) {
        return text(code, "application/json; charset=utf-8", GSON.toJson(o));
    }

    private static Reply message(String text) {
        return text(200, "text/plain", text);
    }

    private static Reply text(int code, String type, String text) {
        return new Reply(code, type.startsWith("text/") ? type + "; charset=utf-8" : type,
                text.getBytes(StandardCharsets.UTF_8));
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
