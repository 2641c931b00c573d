/*
 * Opens ActivityMain with all four hosts installed and native graphics, waits for the first caller
 * info to be stored, and checks that the captured screen's text holds the credit line.
 */
package com.selvirex.fun_call.activities;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.utiles.PreferencesManager;

import host.ContactsHost;
import host.IaxHost;
import host.MediaHost;
import host.Screen;
import host.SipHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.BackendStandIn;

/**
 * The calling app's start: `mvn test -Dtest=AppStartTest -Dskip.dialer=true` serves the backend stand-in, does the host's
 * part, opens ActivityMain, writes target/app-start.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherComesUpFilledFromTheBackend() throws Exception {
        // Started inside the test, since the class has a single test and no class setup.
        BackendStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        SipHost.install(app);
        IaxHost.install(app);
        ContactsHost.install(app);
        MediaHost.install(app);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().visible().get();
        Users.await(() -> PreferencesManager.getInstance(app).getCallerInfo() != null);
        // The expected text is formatted from the stored caller info, so the check holds for
        // whatever credit the backend sends.
        assertTrue(Screen.capture(main, "app-start").contains(app.getString(R.string.main_credit,
                PreferencesManager.getInstance(app).getCallerInfo().credit)));
    }
}
