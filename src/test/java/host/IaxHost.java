package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.oblezo.iax2.IAX2Service;
import org.robolectric.Robolectric;

/** The host's part for the IAX2 engine: Robolectric's bindService starts no service, so the engine is built here and its binder handed to binds of the intents the dialer and the calling app use. */
public final class IaxHost {
    private IaxHost() {}

    public static void install(Application app) {
        IAX2Service service = Robolectric.buildService(IAX2Service.class).create().get();
        for (String pkg : new String[] {"org.oblezo", "com.selvirex.fun_call"}) {
            Intent intent = new Intent().setClassName(pkg, IAX2Service.class.getName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }
}
