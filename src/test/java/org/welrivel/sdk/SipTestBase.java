package org.welrivel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.SipHost;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.welrivel.service.ABTOSipService;

/** An initialized AbtoPhone on the engine stand-in, with a record of what its listeners heard. */
public abstract class SipTestBase {
    static final String DOMAIN = "api.voicepitch.example";
    AbtoApplication app;
    AbtoPhone phone;
    ABTOSipService service;
    final List<String> events = new ArrayList<>();

    @Before
    public void startPhone() {
        app = (AbtoApplication) RuntimeEnvironment.getApplication();
        SipHost.install(app);
        service = SipHost.service;
        phone = app.getAbtoPhone();
        phone.setInitializeListener((state, message) -> events.add("init " + state));
        phone.initialize();
        idle(0);
    }

    void idle(long ms) {
        if (ms == 0) {
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
    }

    /** Adds and registers an account on DOMAIN; returns its id. */
    long register(String user) throws Exception {
        long id = phone.getConfig().addAccount2(DOMAIN, null, user, "pw", null, "Name " + user, 300, true, null, null);
        phone.register();
        idle(0);
        return id;
    }

    /** Calls `number` and lets the far end answer; returns the call id. */
    int connectedCall(long acc, String number) throws Exception {
        phone.startCall(number, acc);
        idle(ABTOSipService.TRYING_MS + ABTOSipService.RING_MS);
        return phone.getActiveCallId();
    }
}
