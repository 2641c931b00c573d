/*
 * Drives the IAX2 dialer under Robolectric, with IaxHost handing the service's binder to binds.
 * The first test types a number on the launcher, builds DialerActivity from the intent the dial
 * button starts, and advances the clock until the call connects. It then checks the countdown
 * timer, a tone, the speaker toggle, that back is ignored mid-call, and that hang-up finishes the
 * screen and clears IAX2Service.call. The others check that dial does nothing while no service is
 * bound, and that speaker and pause still work when no proximity wake lock can be made.
 */
package org.oblezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.TextView;

import host.IaxHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oblezo.iax2.IAX2Service;
import org.oblezo.ui.DialerActivity;
import org.oblezo.ui.ObleZoActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DialerJobTest {
    @Test
    public void typedNumberIsDialledAnsweredTimedAndHungUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IaxHost.install(app);
        ObleZoActivity main = Robolectric.buildActivity(ObleZoActivity.class).setup().get();
        // Idling delivers the service connection to the launcher before dial is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.dialer_number)).setText("5551234");
        main.findViewById(R.id.btn_dial).performClick();

        // Robolectric records the started activity instead of launching it, so the dialer is built
        // from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), next.getComponent().getClassName());
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, next).setup().get();
        TextView status = dialer.findViewById(R.id.tv_status);
        TextView timer = dialer.findViewById(R.id.tv_call_timer);
        assertFalse(status.getText().toString().contains("connected"));

        // Three seconds of main-looper time are enough here for the call to reach connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("connected to 5551234", status.getText().toString());
        String first = awaitTimer(timer, "");
        assertTrue(first, first.startsWith("seconds remaining: "));
        // A second, different text shows that the timer keeps ticking.
        assertNotEquals(first, awaitTimer(timer, first));

        dialer.findViewById(R.id.btn_dtmf).performClick();
        assertTrue(status.getText().toString().endsWith("tones sent: 1"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        dialer.findViewById(R.id.btn_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        dialer.findViewById(R.id.btn_speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        dialer.onBackPressed();
        // Back is swallowed during a call, and only the hang-up button finishes the activity.
        assertFalse(dialer.isFinishing());
        dialer.findViewById(R.id.btn_hangup).performClick();
        assertTrue(dialer.isFinishing());
        assertNull(IAX2Service.call);
    }

    @Test
    public void dialTappedBeforeTheServiceIsBoundOpensNothing() {
        // The service reference is static, so it is cleared here to model pressing dial before any
        // bind.
        ObleZoActivity.iax2Service = null;
        ObleZoActivity main = Robolectric.buildActivity(ObleZoActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.dialer_number)).setText("5551234");
        main.findViewById(R.id.btn_dial).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A device whose power manager has no proximity wake lock level. */
    @Implements(PowerManager.class)
    public static class NoProximityWakeLock extends ShadowPowerManager {
        @Implementation
        @Override
        protected PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
            // Every wake lock request fails, as on a device that lacks the proximity level.
            throw new IllegalArgumentException("Must specify a valid wake lock level.");
        }
    }

    @Test
    @Config(shadows = NoProximityWakeLock.class)
    public void speakerAndPauseWorkWithoutAProximityWakeLock() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        ActivityController<DialerActivity> controller = Robolectric.buildActivity(DialerActivity.class).setup();
        controller.get().findViewById(R.id.btn_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        // The mode is set by hand so that pause has a communication mode to restore to normal.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        controller.pause();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /** Waits (bounded) for the timer thread's next text other than {@code previous}. */
    private static String awaitTimer(TextView timer, String previous) throws InterruptedException {
        // Runs at most 60 rounds of 50 ms, about three seconds of real time. The sleep lets the
        // timer thread run, and idle runs whatever it has posted to the main looper. If the text
        // never changes, the last text is returned and the caller's assertion fails.
        for (int i = 0; i < 60 && timer.getText().toString().equals(previous); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return timer.getText().toString();
    }
}
