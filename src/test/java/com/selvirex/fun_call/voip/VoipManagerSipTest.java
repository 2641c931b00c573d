/*
 * Runs VoipManager against the SIP service that SipHost starts under Robolectric, for extensions
 * whose provider is "voipsipsdk". One test registers an extension, dials and hangs up, then checks
 * the status texts and call events in the order they arrive. The other gives only extensions that
 * cannot register and checks that the run ends with its progress dialog closed. Time moves only
 * when the main looper is idled, so each step that waits on the service idles it first.
 */
package com.selvirex.fun_call.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.selvirex.fun_call.objects.receive.VoipExtension;

import host.SipHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.service.ABTOSipService;

/** The "voipsipsdk" extension path: VoipManager registers it through AbtoPhone, dials and follows the call. */
@RunWith(RobolectricTestRunner.class)
public class VoipManagerSipTest {

    @Test
    public void sipExtensionRegistersDialsAndHangsUp() throws Exception {
        // The cast needs the application to be an AbtoApplication, since the phone under test is
        // read from it below.
        AbtoApplication app = (AbtoApplication) RuntimeEnvironment.getApplication();
        SipHost.install(app);
        VoipManager voip = VoipManager.getInstance();
        voip.start(new ArrayList<>(List.of(sip("api.voicepitch.example"))), Robolectric.buildActivity(Activity.class).setup().get());
        // Registration runs as work posted to the main looper, and this idle runs it before the
        // account is checked.
        shadowOf(Looper.getMainLooper()).idle();

        AbtoPhone phone = app.getAbtoPhone();
        long acc = phone.getCurrentAccountId();
        assertTrue(phone.getConfig().isAccountRegistered(acc));
        // The call URL is built from the extension's user and server, and the SIP port comes from
        // its port string "5062".
        assertEquals("<sip:u42@api.voicepitch.example> 5062",
                phone.getConfig().getAccountCallURL(acc) + " " + phone.getConfig().getSipPort());

        List<String> events = new ArrayList<>();
        voip.dial("555");
        // The listeners are set after dial, yet the expected list still starts with dial's texts,
        // because they are delivered only when the looper is idled below.
        voip.setCallStateListener(new VoipManager.CallStateListener() {
            public void onCallPending() { events.add("pending"); }
            public void onCallConnected() { events.add("connected"); }
            public void onCallDisconnected() { events.add("disconnected"); }
        });
        voip.setStatusListener(events::add);
        // Advancing by the service's trying time plus its ring time carries the call through to
        // connected before it is hung up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ABTOSipService.TRYING_MS + ABTOSipService.RING_MS));
        voip.hangup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Connecting...", "Dialing...", "connected", "disconnected"), events);
    }

    @Test
    public void extensionsThatAllFailToRegisterEndWithTheProgressDialogClosed() {
        SipHost.install(RuntimeEnvironment.getApplication());
        VoipExtension sip = sip("sip.unresolved.invalid");
        VoipManager.getInstance().start(new ArrayList<>(List.of(sip, sip)), Robolectric.buildActivity(Activity.class).setup().get());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 500 tasks are run, so a retry loop that keeps posting work ends this loop and
        // fails the assertion below instead of hanging.
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue("still trying", looper.isIdle());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static VoipExtension sip(String server) {
        VoipExtension sip = new VoipExtension();
        sip.provider = "voipsipsdk";
        sip.server = server;
        sip.user = "u42";
        sip.pass = "pw";
        sip.port = "5062";
        return sip;
    }
}
