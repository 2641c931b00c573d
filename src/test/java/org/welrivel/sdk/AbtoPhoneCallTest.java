/*
 * Exercises AbtoPhone calls against the test SIP service, whose peer helpers play the far end.
 * Before each test, account 100 is registered and every call listener writes a short text into
 * events. Each test then compares the exact sequence of callbacks, across outgoing and incoming
 * calls, hold and transfer, DTMF, connectivity changes, tracking of the active call, recording and
 * playback, and video windows.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.welrivel.jni.pjsua;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.PreferencesWrapper;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbtoApplication.class)
public class AbtoPhoneCallTest extends SipTestBase {
    /**
     * The contact text that the connected listener reports for a call to "200" on the test domain.
     */
    private static final String BOB = "<sip:200@" + DOMAIN + ">";
    private long acc;

    @Before
    public void listen() throws Exception {
        acc = register("100");
        // Registration events are dropped so that each test's expectations start with its own
        // calls.
        events.clear();
        phone.setRemoteAlertingListener((a, code) -> events.add("alerting " + code));
        phone.setIncomingCallListener((contact, a) -> events.add("incoming " + contact));
        phone.setCallConnectedListener(contact -> events.add("connected " + contact));
        phone.setCallDisconnectedListener((contact, id, code) -> events.add("disconnected " + id + " " + code));
        phone.setOnCallHeldListener(state -> events.add("held " + state));
        phone.setCallTransferListener((id, code, text) -> events.add("xfer " + code));
    }

    @Test
    public void outgoingCallConnectsAndHangsUp() throws Exception {
        int call = connectedCall(acc, "200");
        // Alerting is reported twice, first with 100 and then with 180, before the call connects.
        assertEquals(List.of("alerting 100", "alerting 180", "connected " + BOB), events);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        phone.setSpeakerphoneOn(true);
        phone.setMicrophoneMute(true);
        phone.setSpeakerLevel(0.5f);
        phone.setMicrophoneLevel(0.25f);
        assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
        assertEquals(0.5f, phone.getSpeakerLevel(), 0);
        assertEquals(0.25f, phone.getMicrophoneLevel(), 0);
        // The speaker level is also stored in preferences under snd_speaker_level.
        assertEquals(0.5f, new PreferencesWrapper(app).getPreferenceFloatValue("snd_speaker_level"), 0);
        idle(1000);
        // One second of call time yields 50 packets, one per 20 ms.
        assertEquals(50, phone.readCallMediaQuality(call, true).packets);

        phone.hangUp();
        idle(0);
        // Index 3 is the entry after the three from setting up the call, and a local hang-up ends
        // with 200.
        assertEquals("disconnected " + call + " 200", events.get(3));
        // Speaker and mute are turned back off when the call ends.
        assertFalse(audio.isSpeakerphoneOn() || audio.isMicrophoneMute());
        assertEquals(AbtoPhone.INVALID_CALL_ID, phone.getActiveCallId());
        assertTrue(phone.getCallLog(0).get(0).isLocalHangup());
    }

    @Test
    public void incomingCallIsAnsweredOrRejected() throws Exception {
        // peerCall plays a far end calling account 100 and returns the new call's id.
        int first = service.peerCall("<sip:300@far.example>", acc);
        idle(0);
        assertTrue(phone.isIncomingCall(first));
        phone.answerCall(200, false);
        idle(0);
        service.peerHangup(first);
        idle(0);
        int second = service.peerCall("<sip:301@far.example>", acc);
        idle(0);
        phone.rejectCall();
        idle(0);
        // The answered call ends with 200 when the peer hangs up, and the rejected one ends with
        // 486.
        assertEquals(List.of("incoming <sip:300@far.example>", "connected <sip:300@far.example>",
                "disconnected " + first + " 200", "incoming <sip:301@far.example>", "disconnected " + second + " 486"), events);
        assertFalse(phone.getCallLog(0).get(0).isLocalHangup());
    }

    @Test
    public void holdTogglesAndTransferFillsTheDomain() throws Exception {
        connectedCall(acc, "200");
        events.clear();
        // Three toggles go hold, retrieve, hold, so the states alternate LOCAL_HOLD, ACTIVE,
        // LOCAL_HOLD.
        phone.holdRetriveCall();
        idle(0);
        phone.holdRetriveCall();
        idle(0);
        phone.holdRetriveCall();
        idle(0);
        assertEquals(List.of("held LOCAL_HOLD", "held ACTIVE", "held LOCAL_HOLD"), events);

        events.clear();
        int call = phone.getActiveCallId();
        // The target carries no domain. The transfer is reported as 202 and then 200, and the
        // transferred call then ends with 200.
        phone.callXfer("sip:690");
        idle(0);
        assertEquals(List.of("xfer 202", "xfer 200", "disconnected " + call + " 200"), events);
    }

    @Test
    public void dtmfCharsBecomeToneCodesThatAnOwnAccountHears() throws Exception {
        // Registering 200 on the same phone makes the call to 200 reach an account of this phone,
        // which is what hears the tones.
        register("200");
        StringBuilder heard = new StringBuilder();
        phone.setToneReceivedListener(heard::append);
        int call = connectedCall(acc, "200");
        // Of these ten characters, a and f become KEYCODE_A and KEYCODE_F, D stays KEYCODE_D, and
        // x is dropped. That leaves nine codes sent, heard as "0189*#ADF".
        for (char c : "0189*#aDfx".toCharArray()) {
            phone.sendTone(c);
        }
        assertEquals(List.of(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
                KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F),
                service.dtmfSent(call));
        idle(0);
        assertEquals("0189*#ADF", heard.toString());
    }

    @Test
    public void connectivityChangesReachTheNetworkListener() {
        phone.setNetworkEventListener((connected, type) -> events.add("network " + connected + " " + type));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        // With no active network, the type comes from the broadcast's EXTRA_NETWORK_TYPE, so the
        // second event reads false MOBILE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE));
        idle(0);
        assertEquals(List.of("network true WIFI", "network false MOBILE"), events);
    }

    @Test
    public void disconnectResetsOnlyTheTrackedCall() throws Exception {
        int first = connectedCall(acc, "200");
        int second = connectedCall(acc, "201");
        assertNotEquals(first, second);
        // This holds the tracked call, and the later toggle retrieves it. That toggle gives held
        // ACTIVE only if the first call's hang-up left the tracking alone.
        phone.holdRetriveCall();
        service.peerHangup(first);
        idle(0);
        assertEquals(second, phone.getActiveCallId());
        phone.holdRetriveCall();
        idle(0);
        assertTrue(events.contains("held ACTIVE"));
        service.peerHangup(second);
        idle(0);
        assertEquals(AbtoPhone.INVALID_CALL_ID, phone.getActiveCallId());
    }

    @Test
    public void recordingIsPlayedBackToTheEnd() throws Exception {
        connectedCall(acc, "200");
        File wav = new File(app.getFilesDir(), "rec.wav");
        phone.startRecording(wav.getPath());
        idle(2000);
        phone.stopRecording();
        // A 44-byte header plus 2000 ms at 16 bytes per millisecond gives 32,044 bytes.
        assertEquals(44 + 2000 * 8 * 2, wav.length());

        phone.setPlayFinishedListener(() -> events.add("played"));
        phone.playFile(wav.getPath(), AbtoPhone.PlayFileWay.REMOTE);
        // Playback of the two-second file has not finished at 1.9 s but has by 2.1 s.
        idle(1900);
        assertFalse(events.contains("played"));
        idle(200);
        assertTrue(events.contains("played"));
    }

    @Test
    public void videoCallShowsItsWindows() throws Exception {
        phone.getConfig().setVideoCallEnabled(true);
        phone.startVideoCall("200", acc);
        // Waiting the service's trying time plus its ring time brings the video call to connected.
        idle(ABTOSipService.TRYING_MS + ABTOSipService.RING_MS);
        int call = phone.getActiveCallId();
        assertTrue(phone.isVideoCall());

        FrameLayout local = new FrameLayout(app);
        FrameLayout remote = new FrameLayout(app);
        phone.setVideoWindows(local, remote);
        assertSame(remote.getChildAt(0), ABTOSipService.getVideoWindow(call, false));
        // The remote window belongs to the call, while the local preview is looked up with
        // INVALID_CALL_ID.
        assertSame(local.getChildAt(0), ABTOSipService.getVideoWindow(AbtoPhone.INVALID_CALL_ID, true));
        phone.rotatePreview(AbtoPhone.Rotation.ROTATION_270);
        // ROTATION_270 reaches the preview as -90 degrees.
        assertEquals(-90, pjsua.previewRotation(call));
        phone.setSendingVideo(false);
        // Once video sending is off, the call no longer counts as a video call.
        assertFalse(phone.isVideoCall());
    }
}
