package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.welrivel.service.ABTOSipService;

/** The host's part for the SIP engine: starts the service as AbtoPhone.initialize asks and binds its intent to it. */
public final class SipHost {
    /** The running engine, for tests that play the far end. */
    public static ABTOSipService service;

    private SipHost() {
    }

    public static void install(Application app) {
        Intent intent = new Intent(app, ABTOSipService.class).setAction("org.welrivel.service.ABTOSipService");
        intent.putExtra("startSip", true);
        service = Robolectric.buildService(ABTOSipService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ABTOSipService.class), service.onBind(intent));
    }
}
