/*
 * Starts the dialer's launcher activity with native graphics so the captured PNG has real pixels.
 * It then checks that the number field exists and that the screen shows at least one text.
 */
package org.oblezo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import host.IaxHost;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oblezo.ui.ObleZoActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The dialer program's start: `mvn test -Dtest=DialerStartTest -Dskip.app=true` opens ObleZoActivity and writes target/dialer-start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialerStartTest {
    @Test
    public void launcherComesUpWithItsViews() throws Exception {
        // The launcher's service bind needs the binder that IaxHost provides.
        IaxHost.install(RuntimeEnvironment.getApplication());
        // visible() attaches and lays out the window, which Screen.capture needs in order to draw
        // a non-empty bitmap.
        ActivityController<ObleZoActivity> controller = Robolectric.buildActivity(ObleZoActivity.class).setup().visible();
        ObleZoActivity activity = controller.get();
        EditText number = activity.findViewById(R.id.dialer_number);
        assertNotNull(number);
        assertTrue(Screen.capture(activity, "dialer-start").size() > 0);
    }
}
