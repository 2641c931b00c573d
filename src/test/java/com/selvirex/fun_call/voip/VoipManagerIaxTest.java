/*
 * Drives the VoipManager singleton through its IAX path, with IaxHost installed so that dialing
 * goes to IAX2Service. Setup starts the manager with an unknown provider followed by "iaxsdk", and
 * the manager passes over the first. Call states and status texts come from two threads into one
 * queue, and awaitEvent waits for each wanted event while keeping any others it takes.
 * IAX2Service.call is static: it holds the current call and is null after hangup.
 */
package com.selvirex.fun_call.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.selvirex.fun_call.objects.receive.VoipExtension;

import host.IaxHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oblezo.iax2.IAX2Service;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The "iaxsdk" extension path: VoipManager binds the IAX2 engine, dials and follows the call. */
@RunWith(RobolectricTestRunner.class)
public class VoipManagerIaxTest {
    private final VoipManager voip = VoipManager.getInstance();
    /**
     * Both listeners add to it from other threads, hence a blocking queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Events already taken from the queue that no awaitEvent call has asked for yet.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void startPastAnUnknownProvider() {
        IaxHost.install(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<VoipExtension> extensions = new ArrayList<>();
        extensions.add(extension("unknown"));
        extensions.add(extension("iaxsdk"));
        voip.start(extensions, activity);
        // Idling runs whatever start posted to the main looper before any test dials.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callIsPendingThenConnectedTakesDtmfAndEnds() throws Exception {
        voip.dial("5551234");
        follow();
        awaitEvent("pending");
        awaitEvent("Dialing...");
        // Three seconds of looper time pass before the answer; the call then reports connected and
        // the status "Answered".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitEvent("connected");
        awaitEvent("Answered");

        voip.sendDtmf('9');
        // The tone is appended to the engine call's status text.
        assertTrue(IAX2Service.call.getStatus().endsWith("9"));
        voip.hangup();
        // Hangup clears the engine's static call.
        assertNull(IAX2Service.call);
    }

    @Test
    public void callThatTheEngineDropsIsReportedDisconnected() throws Exception {
        // An empty number makes the engine drop the call, which is reported as disconnected.
        voip.dial("");
        follow();
        awaitEvent("disconnected");
        voip.hangup();
    }

    @Test
    public void listWithNoKnownProviderEndsWithTheProgressDialogClosed() {
        // Neither provider in this list is taken up, and the progress dialog start shows ends up
        // closed.
        voip.start(new ArrayList<>(List.of(extension("unknown"), extension("sip"))),
                Robolectric.buildActivity(Activity.class).setup().get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void follow() {
        voip.setCallStateListener(new VoipManager.CallStateListener() {
            public void onCallPending() { events.add("pending"); }
            public void onCallConnected() { events.add("connected"); }
            public void onCallDisconnected() { events.add("disconnected"); }
        });
        voip.setStatusListener(events::add);
    }

    /** The state and status loops are two threads, so events come in either order: none is dropped. */
    private void awaitEvent(String wanted) throws InterruptedException {
        // remove takes one matching event from seen; until it does, the next event is polled with
        // a three-second limit each time, and a null poll fails the test.
        while (!seen.remove(wanted)) {
            String e = events.poll(3, TimeUnit.SECONDS);
            assertNotNull("no " + wanted, e);
            seen.add(e);
        }
    }

    private static VoipExtension extension(String provider) {
        // Only the provider differs; the server, port and credentials are the same for every
        // extension.
        VoipExtension extension = new VoipExtension();
        extension.provider = provider;
        extension.server = "iax.example";
        extension.user = "user";
        extension.pass = "pass";
        extension.port = "4569";
        return extension;
    }
}
