package com.selvirex.fun_call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.objects.receive.VoipExtension;
import com.selvirex.fun_call.utiles.PreferencesManager;
import com.selvirex.fun_call.voip.VoipManager;

import host.ContactsHost;
import host.IaxHost;
import host.SipHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oblezo.iax2.IAX2Service;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.service.ABTOSipService;

import stubs.backend.BackendStandIn;

/** The call screen of a SIP call, as ActivityMain leaves it (call parameters fetched, number dialled). */
@RunWith(RobolectricTestRunner.class)
public class ActivityDialerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the stdout tee in the first test; JUnit builds a new test instance per method, so
     * it starts empty each time.
     */
    private final StringBuilder backendLog = new StringBuilder();

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.start();
    }

    /**
     * Order matters: the call is recorded and the hosts installed before VoipManager starts, and
     * the looper is idled after start so that work posted by start runs before dial.
     */
    private ActivityDialer dial(String number) throws Exception {
        String user = Users.signIn();
        Users.placedCall(user, number, true);
        ContactsHost.install(app);
        SipHost.install(app);
        // Only voipsipsdk extensions are passed, so this helper's calls go over SIP even when IAX2
        // extensions exist.
        ArrayList<VoipExtension> sip = new ArrayList<>();
        for (VoipExtension e : PreferencesManager.getInstance(app).getCallerInfo().voip_exten) {
            if ("voipsipsdk".equals(e.provider)) sip.add(e);
        }
        VoipManager.getInstance().start(sip, Robolectric.setupActivity(Activity.class));
        shadowOf(Looper.getMainLooper()).idle();
        VoipManager.getInstance().dial(number);
        return Robolectric.buildActivity(ActivityDialer.class, new Intent().putExtra("call_number", number)
                .putExtra("call_pitch", "high").putExtra("call_max_time", 90)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int activeCall() {
        // The fake phone's active call id; the hangup test expects -1 once no call is active.
        return ((AbtoApplication) RuntimeEnvironment.getApplication()).getAbtoPhone().getActiveCallId();
    }

    @Test
    public void callScreenCountsDownSendsPitchSoundsAndTonesAndHangsUp() throws Exception {
        ActivityDialer dialer = dial("5550100002");
        assertEquals("Bob Stone", text(dialer, R.id.tv_call_number));
        assertEquals(dialer.getString(R.string.dialing), text(dialer, R.id.tv_call_timer));
        assertTrue(dialer.findViewById(R.id.rb_high).isSelected());

        // Advances the main looper clock by the service's trying and ringing delays, so the call
        // gets past both and the countdown starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ABTOSipService.TRYING_MS + ABTOSipService.RING_MS));
        // With call_max_time 90 the timer counts down from 90 s, so one tick in it reads 01:29 (89
        // s).
        Users.await(() -> text(dialer, R.id.tv_call_timer).equals("01:29"));

        dialer.findViewById(R.id.rb_highest).performClick();
        assertTrue(dialer.findViewById(R.id.rb_highest).isSelected());
        assertFalse(dialer.findViewById(R.id.rb_high).isSelected());
        // the backend now records the running call at the highest pitch: its tone is 992 Hz, not 661 Hz
        String user = PreferencesManager.getInstance(app).getEmail();
        String record = Users.latestRecord(user);
        // Polls the recording until it shows more than 2500 sign changes, the threshold this test
        // uses for the higher pitch.
        Users.await(() -> zeroCrossings(user, record) > 2500);

        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) { out.write(b); backendLog.append((char) b); }
        }, true));
        try {
            GridView sounds = dialer.findViewById(R.id.gv_in_call_sounds);
            assertEquals(PreferencesManager.getInstance(app).getCallerInfo().incall_sounds.size(), sounds.getCount());
            // Clicks the first sound; success shows up as a 200 response to send_incall_sounds.php
            // in the captured log.
            sounds.performItemClick(sounds.getAdapter().getView(0, null, sounds), 0, 0);
            Users.await(() -> backendLog.toString().contains("/send_incall_sounds.php -> 200"));
        } finally {
            System.setOut(out);
        }

        dialer.findViewById(R.id.ib_keyboard).performClick();
        // The keypad and the sounds grid share the space: opening the keypad hides the sounds.
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.ll_keyboard_holder).getVisibility());
        assertEquals(View.GONE, dialer.findViewById(R.id.rl_sounds_holder).getVisibility());
        ArrayList<View> keys = new ArrayList<>();
        // Finds the 5 key by its label text; the asterisk key has its own id.
        dialer.findViewById(R.id.ll_keyboard_holder).findViewsWithText(keys, "5", View.FIND_VIEWS_WITH_TEXT);
        keys.get(0).performClick();
        dialer.findViewById(R.id.bt_key_asterisk).performClick();
        assertEquals("5*", text(dialer, R.id.tv_keyboard_text));
        // The fake service records the DTMF codes sent on the active call, in order, one per key
        // pressed.
        assertEquals(Arrays.asList(12, 17), SipHost.service.dtmfSent(activeCall()));

        // Each speaker click toggles speakerphone on the AudioManager, checked on and then off.
        dialer.findViewById(R.id.ib_speaker).performClick();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        dialer.findViewById(R.id.ib_speaker).performClick();
        assertFalse(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        ArrayList<View> hangup = new ArrayList<>();
        // The hangup control is found by its label text anywhere in the window.
        dialer.getWindow().getDecorView().findViewsWithText(hangup, dialer.getString(R.string.call_hangup), View.FIND_VIEWS_WITH_TEXT);
        hangup.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialer).getResultCode());
        // After hangup the screen finishes with RESULT_OK and no call is active.
        assertEquals(-1, activeCall());
    }

    @Test
    public void unknownNumberIsShownAndTheFarEndsHangupClosesTheScreen() throws Exception {
        ActivityDialer dialer = dial("5550199999");
        // A number with no matching contact is shown as dialled.
        assertEquals("5550199999", text(dialer, R.id.tv_call_number));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ABTOSipService.TRYING_MS + ABTOSipService.RING_MS));
        // Simulates the remote side ending the call; the screen must then close by itself.
        SipHost.service.peerHangup(activeCall());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialer).getResultCode());
    }

    @Test
    public void iaxCallPastAnUnresolvedSipServerCountsDownOneSecondATick() throws Exception {
        Users.signIn();
        SipHost.install(app);
        IaxHost.install(app);
        ArrayList<VoipExtension> extensions = PreferencesManager.getInstance(app).getCallerInfo().voip_exten;
        assertEquals("voipsipsdk", extensions.get(0).provider);
        extensions.get(0).server = "sip.unresolved.invalid";   // its registration fails, so the IAX2 extension is next
        VoipManager.getInstance().start(extensions, Robolectric.setupActivity(Activity.class));
        shadowOf(Looper.getMainLooper()).idle();
        VoipManager.getInstance().dial("5550100003");
        ActivityController<ActivityDialer> screen = Robolectric.buildActivity(ActivityDialer.class, new Intent()
                .putExtra("call_number", "5550100003").putExtra("call_pitch", "high").putExtra("call_max_time", 90)).setup();
        ActivityDialer dialer = screen.get();
        // Unlike the SIP tests, this waits a fixed 3 s of looper time and then polls until the
        // countdown shows a 01: value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Users.await(() -> text(dialer, R.id.tv_call_timer).startsWith("01:"));

        int before = seconds(text(dialer, R.id.tv_call_timer));
        // The IAX2 countdown is measured over 4 s of real time, with a tolerance of one tick
        // either side for the tick phase; e.g. 01:25 then 01:21 drops 4.
        Users.idleRealTime(4000);
        int dropped = before - seconds(text(dialer, R.id.tv_call_timer));
        assertTrue("dropped " + dropped + " in 4 s", dropped >= 3 && dropped <= 5);

        dialer.hangupCall(null);
        assertEquals(Activity.RESULT_OK, shadowOf(dialer).getResultCode());
        // Hanging up leaves IAX2Service.call null.
        assertNull(IAX2Service.call);
        // the closed screen counts down no more
        screen.pause().stop().destroy();
        // After destroy, the timer text must not change for 1.5 s of real time, showing that the
        // countdown stopped with the screen.
        String left = text(dialer, R.id.tv_call_timer);
        Users.idleRealTime(1500);
        assertEquals(left, text(dialer, R.id.tv_call_timer));
    }

    private static int seconds(String mmss) {
        // Expects two-digit minutes, a colon and then seconds: "01:29" gives 60 + 29 = 89.
        return Integer.parseInt(mmss.substring(0, 2)) * 60 + Integer.parseInt(mmss.substring(3));
    }

    /** Sign changes in the recording the backend serves for the call. */
    private static int zeroCrossings(String user, String record) {
        // Returns 0 on any failure, such as the recording not existing yet, so the await keeps
        // polling.
        try (InputStream in = new URL("http://api.voice-service.example/download_recording.php?uniqueid="
                + record + "&user_id=" + user).openStream()) {
            byte[] wav = in.readAllBytes();
            int crossings = 0;
            // Steps two bytes at a time from offset 46 and counts a crossing whenever the sign bit
            // of byte i+1 differs from that of byte i-1, two bytes earlier.
            for (int i = 46; i + 1 < wav.length; i += 2) {
                if ((wav[i + 1] < 0) != (wav[i - 1] < 0)) crossings++;
            }
            return crossings;
        } catch (Exception e) {
            return 0;
        }
    }
}
