// Stand-in for the SIP SDK's service (org.welrivel.service.ABTOSipService) and the native SIP stack
// behind it, which are not available here. It keeps accounts, calls, buddies and audio routing in
// memory, writes registration status, call logs and messages through the SDK's DBProvider, and
// posts to every Messenger it was given the events AbtoPhone's handler reads. There is no network
// peer: an account registers when it has credentials and its registrar host resolves; an outgoing
// call is tried (100), rings (180) and is answered by the far end RING_MS later; a message, or a
// DTMF tone on a call, to one of this stack's own accounts arrives on it. A restart of the stack
// reports its initialize states, and while it runs a connectivity change is reported as a network
// event. peerCall, peerHangup and peerMessage play the far end for tests and hosts.
package org.welrivel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.MediaState;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnCallHeldListener;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.utils.network.NetworkType;

public class ABTOSipService extends Service {
    /** from the 180 Ringing to the far end's answer */
    public static final long RING_MS = 3000;
    /** from the 100 Trying to the 180 Ringing */
    public static final long TRYING_MS = 500;
    private static final int SAMPLE_RATE = 8000;

    private static final Map<Integer, SurfaceView> renderWindows = new HashMap<Integer, SurfaceView>();
    private static SurfaceView captureWindow;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Messenger> messengers = new ArrayList<Messenger>();
    private final Map<Long, SipProfile> accounts = new LinkedHashMap<Long, SipProfile>();
    private final Map<Long, Integer> presence = new HashMap<Long, Integer>();
    private final Map<Long, String> presenceText = new HashMap<Long, String>();
    private final Map<String, String> buddies = new LinkedHashMap<String, String>();
    private final TreeMap<Integer, Call> calls = new TreeMap<Integer, Call>();
    private final Map<Integer, Object> playTokens = new HashMap<Integer, Object>();
    private final Map<Integer, Float> txLevels = new HashMap<Integer, Float>();
    private final Map<Integer, Float> rxLevels = new HashMap<Integer, Float>();
    private boolean created = false;

    private static class Call {
        final SipCallSession session;
        final long startDate = System.currentTimeMillis();
        long confirmedAt = -1;
        boolean localHold;
        String recordFile;
        long recordStart;
        final List<Integer> dtmf = new ArrayList<Integer>();

        Call(SipCallSession session) {
            this.session = session;
        }
    }

    /** The window shown for a call's remote video, or the local preview (read by tests). */
    public static synchronized SurfaceView getVideoWindow(int callId, boolean isCapture) {
        return isCapture ? captureWindow : renderWindows.get(callId);
    }

    public static synchronized void setVideoWindow(int callId, SurfaceView window, boolean isCapture) {
        if (isCapture) {
            captureWindow = window;
        } else if (window == null) {
            renderWindows.remove(callId);
        } else {
            renderWindows.put(callId, window);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("startSip", false)) {
            sipStart();
        }
        return intent != null && intent.getBooleanExtra("SERVICE_START_STICKY", false) ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && intent.getBooleanExtra("startSip", false)) {
            sipStart();
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        sipStop();
        super.onDestroy();
    }

    // ---- the far end, for tests and hosts ----

    /** A call from `from` to the account; returns its id, or INVALID_CALL_ID when the account is not registered. */
    public int peerCall(String from, long accountId) {
        if (!accounts.containsKey(accountId)) {
            return AbtoPhone.INVALID_CALL_ID;
        }
        Call call = newCall(accountId, from, true);
        post(AbtoPhone.SET_CALL_ID, bundle(AbtoPhone.CALL_ID, call.session.getCallId()));
        post(AbtoPhone.INCOMING, bundle(AbtoPhone.REMOTE_CONTACT, from, AbtoPhone.ACCOUNT_ID, accountId));
        return call.session.getCallId();
    }

    /** The far end ends the call: a BYE once answered, else a 486 Busy Here. */
    public void peerHangup(int callId) {
        Call call = calls.get(callId);
        if (call != null) {
            disconnect(call, call.confirmedAt >= 0 ? 200 : 486);
        }
    }

    /** A message from `from` to the account; false when the account is not registered. */
    public boolean peerMessage(String from, long accountId, String body) {
        SipProfile acc = accounts.get(accountId);
        if (acc == null) {
            return false;
        }
        deliver(SipUri.parseSipContact(from).toString(false), from, acc.acc_id, body);
        return true;
    }

    /** The DTMF key codes sent in a call still running (read by tests). */
    public List<Integer> dtmfSent(int callId) {
        Call call = calls.get(callId);
        return call == null ? new ArrayList<Integer>() : new ArrayList<Integer>(call.dtmf);
    }

    // ---- engine ----

    private DBProvider store() {
        return ((AbtoApplication) getApplicationContext()).getContentProvider();
    }

    private static Bundle bundle(Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Integer) {
                b.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                b.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                b.putBoolean(key, (Boolean) value);
            } else {
                b.putString(key, (String) value);
            }
        }
        return b;
    }

    private void post(int what, Bundle data) {
        for (Messenger messenger : new ArrayList<Messenger>(messengers)) {
            Message msg = Message.obtain(null, what);
            msg.setData(new Bundle(data));
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                messengers.remove(messenger);
            }
        }
    }

    private void postLater(Object token, long delayMs, Runnable task) {
        handler.postAtTime(task, token, SystemClock.uptimeMillis() + delayMs);
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 202: return "Accepted";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 408: return "Request Timeout";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 503: return "Service Unavailable";
            case 603: return "Decline";
            default: return "";
        }
    }

    /** user@host in lower case, to tell whether two addresses name the same party */
    private static String party(String contact) {
        SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(contact);
        return (infos.userName + "@" + infos.domain).toLowerCase(Locale.US);
    }

    /** The full address of a callee, scheme and host taken from the account where missing; null if it has no user. */
    private static String remoteUri(String callee, SipProfile acc) {
        SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(callee);
        if (infos.userName.length() == 0) {
            return null;
        }
        if (infos.scheme.length() == 0) {
            infos.scheme = SipUri.parseSipUri(acc.reg_uri).scheme;
        }
        if (infos.domain.length() == 0) {
            infos.domain = acc.getSipDomain();
        }
        return infos.toString(false);
    }

    private void sipStart() {
        if (!created) {
            created = true;
            PreferencesWrapper prefs = new PreferencesWrapper(this);
            boolean bt = audio().isBluetoothScoOn();
            txLevels.put(0, prefs.getPreferenceFloatValue(bt ? "snd_bt_speaker_level" : "snd_speaker_level"));
            rxLevels.put(0, prefs.getPreferenceFloatValue(bt ? "snd_bt_mic_level" : "snd_mic_level"));
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // The first start comes before AbtoPhone's messenger is set (it reports that one on bind).
            post(AbtoPhone.ON_INITIALIZE, bundle("init_state", OnInitializeListener.InitializeState.START.getValue()));
            post(AbtoPhone.ON_INITIALIZE, bundle("init_state", OnInitializeListener.InitializeState.SUCCESS.getValue(),
                    AbtoPhone.MESSAGE, "Initialization success"));
        }
    }

    /** Ends every call and unregisters every account. */
    private void sipStop() {
        for (Call call : new ArrayList<Call>(calls.values())) {
            disconnect(call, 503);
        }
        for (Long accountId : new ArrayList<Long>(accounts.keySet())) {
            unregister(accountId);
        }
        if (created) {
            unregisterReceiver(networkReceiver);
        }
        created = false;
    }

    /** Reports whether the active network is connected, and its kind (that of the changed one when none is active). */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            int type = info != null ? info.getType() : intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_NONE);
            post(AbtoPhone.ON_NETWORK_EVENT, bundle(AbtoPhone.NETWORK_CONNECTED, info != null && info.isConnected(),
                    AbtoPhone.NETWORK_TYPE, NetworkType.fromConnectivityType(type).name()));
        }
    };

    /** The character of a DTMF key code as AbtoPhone sends them: Android's KEYCODE_0 to 9, STAR, POUND, A to F. */
    private static char toneChar(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
        }
        if (keyCode == KeyEvent.KEYCODE_STAR) {
            return '*';
        }
        if (keyCode == KeyEvent.KEYCODE_POUND) {
            return '#';
        }
        return (char) ('A' + keyCode - KeyEvent.KEYCODE_A);
    }

    private AudioManager audio() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private static boolean resolves(String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void register(SipProfile acc) {
        int code;
        if (!created) {
            code = 503;
        } else if ("LOCAL".equals(acc.wizard)) {
            code = 200;
        } else if (TextUtils.isEmpty(acc.username) || TextUtils.isEmpty(acc.data)) {
            code = 401;
        } else {
            // Registration is decided here by a DNS lookup of the registrar host alone, with the
            // port cut off at the first colon, and no REGISTER request is sent. A real SIP stack
            // sends a REGISTER to the registrar and takes its status code from the reply. So the
            // 200 or 408 written below only says whether the name resolved. The lookup also blocks
            // the calling binder thread until DNS answers.
            code = resolves(acc.getSipDomain().split(":")[0]) ? 200 : 408;
        }
        writeStatus(acc.id, code, code == 200 ? acc.reg_timeout : 0);
        if (code == 200) {
            accounts.put(acc.id, acc);
            post(AbtoPhone.ON_REGISTERED, bundle(AbtoPhone.ACCOUNT_ID, acc.id));
        } else {
            post(AbtoPhone.ON_REGISTRATION_FAILED, bundle(AbtoPhone.ACCOUNT_ID, acc.id,
                    AbtoPhone.STATUS_CODE, code, AbtoPhone.STATUS_TEXT, reason(code)));
        }
    }

    private void writeStatus(long accountId, int code, int expires) {
        store().delete(SipProfile.ACCOUNT_STATUS_URI, "account_id=?", new String[]{String.valueOf(accountId)});
        ContentValues cv = new ContentValues();
        cv.put("account_id", accountId);
        cv.put("status_code", code);
        cv.put("status_text", reason(code));
        cv.put("expires", expires);
        store().insert(SipProfile.ACCOUNT_STATUS_URI, cv);
    }

    private void unregister(long accountId) {
        if (accounts.remove(accountId) != null) {
            store().delete(SipProfile.ACCOUNT_STATUS_URI, "account_id=?", new String[]{String.valueOf(accountId)});
            post(AbtoPhone.ON_UNREGISTERED, bundle(AbtoPhone.ACCOUNT_ID, accountId));
        }
    }

    private Call newCall(long accountId, String remote, boolean incoming) {
        int id = 0;
        while (calls.containsKey(id)) {
            id++;
        }
        Call call = new Call(new SipCallSession(id, accountId, remote, incoming));
        calls.put(id, call);
        return call;
    }

    private void makeCall(String callee, long accountId, boolean video) {
        SipProfile acc = accounts.get(accountId);
        String remote = acc == null ? null : remoteUri(callee, acc);
        int error = !created ? 503 : acc == null ? 403 : remote == null ? 400 : 0;
        if (error != 0) {
            post(AbtoPhone.ON_CALL_ERROR, bundle(AbtoPhone.REMOTE_CONTACT, callee, AbtoPhone.CODE, error,
                    AbtoPhone.MESSAGE, reason(error)));
            return;
        }
        final Call call = newCall(accountId, remote, false);
        call.session.setMediaHasVideo(video);
        post(AbtoPhone.SET_CALL_ID, bundle(AbtoPhone.CALL_ID, call.session.getCallId()));
        post(AbtoPhone.ON_REMOTE_ALLERTING, bundle(AbtoPhone.ACCOUNT_ID, accountId, AbtoPhone.STATUS_CODE, 100));
        postLater(call, TRYING_MS, new Runnable() {
            @Override
            public void run() {
                call.session.setCallState(SipCallSession.STATE_EARLY);
                post(AbtoPhone.ON_REMOTE_ALLERTING, bundle(AbtoPhone.ACCOUNT_ID, accountId, AbtoPhone.STATUS_CODE, 180));
                postLater(call, RING_MS, new Runnable() {
                    @Override
                    public void run() {
                        confirm(call);
                    }
                });
            }
        });
    }

    private void confirm(Call call) {
        call.session.setCallState(SipCallSession.STATE_CONFIRMED);
        call.confirmedAt = SystemClock.uptimeMillis();
        int callId = call.session.getCallId();
        post(AbtoPhone.CONFIRMED, bundle(AbtoPhone.REMOTE_CONTACT, call.session.getRemoteContact(), AbtoPhone.CALL_ID, callId));
        if (!"1".equals(new PreferencesWrapper(this).getPreferenceStringValue("use_zrtp"))) {
            post(AbtoPhone.ON_ZRTP_SHOW_SAS, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.ZRTP_SAS, sas(call)));
        }
    }

    /** Four z-base-32 characters from a hash of both parties and the answer time. */
    private String sas(Call call) {
        try {
            SipProfile acc = accounts.get(call.session.getAccId());
            byte[] h = MessageDigest.getInstance("SHA-256").digest((acc == null ? "" : acc.acc_id)
                    .concat(call.session.getRemoteContact()).concat(String.valueOf(call.confirmedAt)).getBytes("UTF-8"));
            // The SAS here is a SHA-256 hash of the account address, the remote contact and the
            // local answer time. In ZRTP, the SAS comes from the key agreement shared by both
            // ends, so the two sides of a real call show the same string. The first 20 bits of the
            // hash are taken: 8 from h[0], 8 from h[1] and the top 4 of h[2]. Shifts 15, 10, 5 and
            // 0 then cut them into four 5-bit indexes into the 32-character alphabet.
            int bits = ((h[0] & 0xff) << 12) | ((h[1] & 0xff) << 4) | ((h[2] & 0xff) >> 4);
            String alphabet = "ybndrfg8ejkmcpqxot1uwisza345h769";
            StringBuilder sb = new StringBuilder();
            for (int shift = 15; shift >= 0; shift -= 5) {
                sb.append(alphabet.charAt((bits >> shift) & 31));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private void disconnect(Call call, int code) {
        int callId = call.session.getCallId();
        handler.removeCallbacksAndMessages(call);
        stopPlay(callId);
        finishRecording(call);
        call.session.setCallState(SipCallSession.STATE_DISCONNECTED);
        calls.remove(callId);
        setVideoWindow(callId, null, false);

        SipProfile acc = accounts.get(call.session.getAccId());
        if (acc == null) {
            acc = SipProfile.getProfileFromDbId(this, call.session.getAccId(), DBProvider.ACCOUNT_FULL_PROJECTION);
        }
        boolean answered = call.confirmedAt >= 0;
        ContentValues cv = new ContentValues();
        cv.put("account_id", acc == null ? "" : acc.acc_id);
        cv.put("number", call.session.getRemoteContact());
        cv.put("date", call.startDate);
        cv.put("duration", answered ? (SystemClock.uptimeMillis() - call.confirmedAt) / 1000 : 0);
        cv.put("type", !call.session.isIncoming() ? CallLog.OUTGOING_TYPE : answered ? CallLog.INCOMING_TYPE : CallLog.MISSED_TYPE);
        cv.put("status_code", code);
        cv.put("status_text", reason(code));
        long logId = ContentUris.parseId(store().insert(SipManager.CALLLOG_URI, cv));

        post(AbtoPhone.DISCONNECTED, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.CALL_LOG_ID, (int) logId,
                AbtoPhone.CODE, code, AbtoPhone.REMOTE_CONTACT, call.session.getRemoteContact()));
        Intent added = new Intent(AbtoPhone.ACTION_CALL_LOG_ADDED).putExtra(AbtoPhone.CALL_LOG_ID, logId);
        sendBroadcast(added.setPackage(getPackageName()));
    }

    private Call requireCall(int callId) throws RemoteException {
        Call call = calls.get(callId);
        if (call == null) {
            throw new RemoteException("No call " + callId);
        }
        return call;
    }

    // ---- messages ----

    private long insertMessage(String from, String fullFrom, String to, String body, int type, int status, boolean read) {
        ContentValues cv = SipMessage.toContentValues(from, fullFrom, to, body, type, System.currentTimeMillis(), status, read);
        return ContentUris.parseId(store().insert(SipMessage.MESSAGE_URI, cv));
    }

    private void deliver(String from, String fullFrom, String to, String body) {
        insertMessage(from, fullFrom, to, body, SipMessage.MESSAGE_TYPE_INBOX, 200, false);
        post(AbtoPhone.ON_PAGER, bundle(AbtoPhone.MESSAGE, body, AbtoPhone.REMOTE_CONTACT, fullFrom, AbtoPhone.ACCOUNT_ID, from));
    }

    private void sendMessage(String callee, String body, long accountId) {
        SipProfile acc = accounts.get(accountId);
        if (acc == null) {
            acc = SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
        }
        if (acc == null) {
            return;
        }
        String to = remoteUri(callee, acc);
        String fullFrom = TextUtils.isEmpty(acc.display_name) ? acc.acc_id : "\"" + acc.display_name + "\" " + acc.acc_id;
        long id = insertMessage(acc.acc_id, fullFrom, to == null ? callee : to, body,
                SipMessage.MESSAGE_TYPE_SENT, SipMessage.STATUS_PENDING, true);
        int code = !accounts.containsKey(accountId) ? 403 : to == null ? 400 : 200;
        ContentValues cv = new ContentValues();
        cv.put("status", code);
        store().update(ContentUris.withAppendedId(SipMessage.MESSAGE_URI, id), cv, null, null);
        post(AbtoPhone.ON_PAGER_STATUS, bundle(AbtoPhone.MESSAGE, id));
        if (code == 200) {
            for (SipProfile own : accounts.values()) {
                if (party(own.acc_id).equals(party(to))) {
                    deliver(acc.acc_id, fullFrom, own.acc_id, body);
                }
            }
        }
    }

    // ---- presence ----

    private void postBuddyState(String uri) {
        int status = SipManager.PresenceStatus.UNKNOWN.ordinal();
        String text = "";
        for (SipProfile own : accounts.values()) {
            if (party(own.acc_id).equals(party(uri))) {
                Integer set = presence.get(own.id);
                status = set != null ? set : SipManager.PresenceStatus.ONLINE.ordinal();
                text = presenceText.containsKey(own.id) ? presenceText.get(own.id) : "";
            }
        }
        post(AbtoPhone.ON_BUDDY_STATE, bundle(AbtoPhone.REMOTE_CONTACT, uri, AbtoPhone.STATUS_CODE, status,
                AbtoPhone.STATUS_TEXT, text));
    }

    // ---- playback and recording ----

    /** Length of a PCM WAV file from its header; 0 when it cannot be read. */
    private static long wavDurationMs(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(28);
            int byteRate = Integer.reverseBytes(f.readInt());
            return byteRate > 0 ? (f.length() - 44) * 1000 / byteRate : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    private void stopPlay(int callId) {
        Object token = playTokens.remove(callId);
        if (token != null) {
            handler.removeCallbacksAndMessages(token);
        }
    }

    /** Writes the recorded time as 16-bit mono PCM (the stand-in has no audio, so it is silence). */
    private void finishRecording(Call call) {
        if (call.recordFile == null) {
            return;
        }
        int dataSize = (int) ((SystemClock.uptimeMillis() - call.recordStart) * SAMPLE_RATE / 1000) * 2;
        File file = new File(call.recordFile);
        call.recordFile = null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataSize).put("WAVEfmt ".getBytes("US-ASCII"))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(dataSize);
            out.write(header.array());
            out.write(new byte[dataSize]);
        } catch (IOException e) {
            android.util.Log.e("ABTOSipService", "recording " + file, e);
        }
    }

    private final ISipService.Stub binder = new ISipService.Stub() {
        @Override
        public boolean isCreated() {
            return created;
        }

        @Override
        public void addMessenger(Intent intent) {
            Messenger messenger = intent.getParcelableExtra("EXTRA_MESSENGER");
            if (messenger != null && !messengers.contains(messenger)) {
                messengers.add(messenger);
            }
        }

        @Override
        public void sipStart() {
            ABTOSipService.this.sipStart();
        }

        @Override
        public void sipStop() {
            ABTOSipService.this.sipStop();
        }

        @Override
        public void forceStopService() {
            ABTOSipService.this.sipStop();
            stopSelf();
        }

        @Override
        public void createTransports() {
            // One transport of the configured kind on the configured port; calls need nothing more here.
            sipStart();
        }

        @Override
        public void addAllAccounts() {
            List<SipProfile> list = new ArrayList<SipProfile>();
            Cursor c = store().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
            try {
                while (c.moveToNext()) {
                    list.add(new SipProfile(c));
                }
            } finally {
                c.close();
            }
            for (SipProfile acc : list) {
                register(acc);
            }
        }

        @Override
        public void removeAllAccounts() {
            for (Long accountId : new ArrayList<Long>(accounts.keySet())) {
                unregister(accountId);
            }
        }

        @Override
        public void removeAccount(long accountId) {
            unregister(accountId);
        }

        @Override
        public void makeCall(String callee, long accountId) {
            ABTOSipService.this.makeCall(callee, accountId, false);
        }

        @Override
        public void makeCallWithOptions(String callee, long accountId, Bundle options) {
            ABTOSipService.this.makeCall(callee, accountId, options != null && options.getBoolean("opt_call_video"));
        }

        @Override
        public void updateCallOptions(int callId, Bundle options) throws RemoteException {
            Call call = requireCall(callId);
            call.session.setMediaHasVideo(options.getBoolean("opt_call_video", call.session.mediaHasVideo()));
        }

        @Override
        public void answer(int callId, int statusCode, boolean withVideo) throws RemoteException {
            Call call = requireCall(callId);
            if (!call.session.isIncoming() || !call.session.isBeforeConfirmed()) {
                return;
            }
            if (statusCode == 200) {
                call.session.setMediaHasVideo(withVideo);
                confirm(call);
            } else if (statusCode >= 180 && statusCode < 200) {
                call.session.setCallState(SipCallSession.STATE_EARLY);
            } else if (statusCode >= 300) {
                disconnect(call, statusCode);
            }
        }

        @Override
        public void hangup(int callId, int statusCode) throws RemoteException {
            Call call = requireCall(callId);
            // Without a code: 200 for an answered call, 603 Decline for an incoming one not
            // answered, 487 Request Terminated for an outgoing one cancelled.
            int code = statusCode != 0 ? statusCode
                    : call.confirmedAt >= 0 ? 200 : call.session.isIncoming() ? 603 : 487;
            disconnect(call, code);
        }

        @Override
        public void hold(int callId) throws RemoteException {
            Call call = requireCall(callId);
            if (call.confirmedAt >= 0) {
                call.localHold = true;
                post(AbtoPhone.ON_MEDIA_STATE, bundle(AbtoPhone.HOLD_STATUS, OnCallHeldListener.HoldState.LOCAL_HOLD.getValue()));
            }
        }

        @Override
        public void reinvite(int callId, boolean unhold) throws RemoteException {
            Call call = requireCall(callId);
            if (call.confirmedAt >= 0) {
                if (unhold) {
                    call.localHold = false;
                }
                OnCallHeldListener.HoldState state = call.localHold
                        ? OnCallHeldListener.HoldState.LOCAL_HOLD : OnCallHeldListener.HoldState.ACTIVE;
                post(AbtoPhone.ON_MEDIA_STATE, bundle(AbtoPhone.HOLD_STATUS, state.getValue()));
            }
        }

        @Override
        public void xfer(int callId, String callee) throws RemoteException {
            Call call = requireCall(callId);
            SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(callee);
            // The transfer is judged only on whether the target parses to a user and a domain, and
            // the 202 and the final 200 are produced locally. In SIP, a transfer sends a REFER to
            // the far end, and the progress comes back from it in NOTIFY requests. Here no request
            // leaves the stack, and the current call is ended at once.
            int code = infos.userName.length() > 0 && infos.domain.length() > 0 ? 202 : 400;
            post(AbtoPhone.ON_CALL_TRANSFER_STATUS, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.STATUS_CODE, code,
                    AbtoPhone.STATUS_TEXT, reason(code)));
            if (code == 202) {
                // The far end took the transfer: it reports the new call answered and leaves this one.
                post(AbtoPhone.ON_CALL_TRANSFER_STATUS, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.STATUS_CODE, 200,
                        AbtoPhone.STATUS_TEXT, reason(200)));
                disconnect(call, 200);
            }
        }

        @Override
        public void sendDtmf(int callId, int keyCode) throws RemoteException {
            Call call = requireCall(callId);
            call.dtmf.add(keyCode);
            for (SipProfile own : accounts.values()) {
                if (own.id != call.session.getAccId() && party(own.acc_id).equals(party(call.session.getRemoteContact()))) {
                    post(AbtoPhone.ON_DTMF_RECEIVED, bundle(AbtoPhone.DTMF_TONE, (int) toneChar(keyCode)));
                }
            }
        }

        @Override
        public SipCallSession[] getCalls() {
            List<SipCallSession> sessions = new ArrayList<SipCallSession>();
            for (Call call : calls.values()) {
                sessions.add(call.session);
            }
            return sessions.toArray(new SipCallSession[0]);
        }

        @Override
        public void sendMessage(String callee, String message, long accountId) {
            ABTOSipService.this.sendMessage(callee, message, accountId);
        }

        @Override
        public void addBuddy(String buddyUri) {
            buddies.put(party(buddyUri), buddyUri);
            postBuddyState(buddyUri);
        }

        @Override
        public void removeBuddy(String buddyUri) {
            buddies.remove(party(buddyUri));
        }

        @Override
        public void setPresence(int status, String statusText, long accountId) {
            presence.put(accountId, status);
            presenceText.put(accountId, statusText);
            SipProfile acc = accounts.get(accountId);
            if (acc != null && buddies.containsKey(party(acc.acc_id))) {
                postBuddyState(buddies.get(party(acc.acc_id)));
            }
        }

        @Override
        public void playWaveFile(String filePath, int callId, int way) {
            stopPlay(callId);
            Object token = new Object();
            playTokens.put(callId, token);
            postLater(token, wavDurationMs(filePath), new Runnable() {
                @Override
                public void run() {
                    playTokens.remove(callId);
                    post(AbtoPhone.ON_PLAY_FINISHED, new Bundle());
                }
            });
        }

        @Override
        public void stopWaveFile(int callId) {
            stopPlay(callId);
        }

        @Override
        public void startRecording(int callId, String filePath) throws RemoteException {
            Call call = requireCall(callId);
            call.recordFile = filePath;
            call.recordStart = SystemClock.uptimeMillis();
        }

        @Override
        public void stopRecording(int callId) {
            Call call = calls.get(callId);
            if (call != null) {
                finishRecording(call);
            }
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            audio().setSpeakerphoneOn(on);
        }

        @Override
        public void setMicrophoneMute(boolean on) {
            audio().setMicrophoneMute(on);
        }

        @Override
        public void setBluetoothOn(boolean on) {
            audio().setBluetoothScoOn(on);
        }

        @Override
        public MediaState getCurrentMediaState() {
            MediaState state = new MediaState();
            state.isSpeakerphoneOn = audio().isSpeakerphoneOn();
            state.isMicrophoneMute = audio().isMicrophoneMute();
            state.isBluetoothScoOn = audio().isBluetoothScoOn();
            return state;
        }

        @Override
        public void confAdjustTxLevel(int port, float value) {
            txLevels.put(port, value);
        }

        @Override
        public void confAdjustRxLevel(int port, float value) {
            rxLevels.put(port, value);
        }

        @Override
        public float confGetTxLevel(int port) {
            Float level = txLevels.get(port);
            return level == null ? 1.0f : level;
        }

        @Override
        public float confGetRxLevel(int port) {
            Float level = rxLevels.get(port);
            return level == null ? 1.0f : level;
        }

        @Override
        public AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isLocal) throws RemoteException {
            Call call = requireCall(callId);
            // The figures are derived from the time since the answer, at one 20 ms packet per
            // frame. A real stack reads them from RTP statistics. For example, 10 s connected
            // gives 10000 ms and 500 packets.
            long duration = call.confirmedAt >= 0 ? SystemClock.uptimeMillis() - call.confirmedAt : 0;
            // One 20 ms frame per packet.
            return new AbtoPhoneMediaQuality(callId, isLocal, duration, duration / 20, 0);
        }
    };
}
