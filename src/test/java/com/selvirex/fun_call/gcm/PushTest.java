/*
 * Checks the push path: a C2DM receive broadcast reaches the app's receiver, which starts
 * GcmIntentService, and the service posts a notification and broadcasts get_caller_info. push()
 * runs both steps synchronously: it idles the main looper for the receiver, then calls
 * onHandleIntent itself, so results can be asserted right after. The notifications-off test clears
 * the preference first and expects neither a notification nor the broadcast. ActivityPush is
 * tested on its own: its open button starts ActivityMain with action "push" and the message, then
 * finishes.
 */
package com.selvirex.fun_call.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.activities.ActivityMain;
import com.selvirex.fun_call.activities.ActivityPush;
import com.selvirex.fun_call.utiles.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push reaches the receiver, the service notifies and asks for a refresh; ActivityPush opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a push as the phone delivers it, and runs the service the receiver starts. */
    private Intent push(String message) {
        // Category and package are the app's own, so only its receiver is sent the broadcast.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName()).putExtra("message", message));
        // Idling delivers the broadcast; the next started service must then be GcmIntentService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric creates the service and onHandleIntent runs on this thread with the same
        // intent, so its work is done by the time push returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        return started;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean refreshAsked() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("get_caller_info".equals(sent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void pushNotifiesAndAsksForFreshCallerInfo() {
        push("Your credit was added");
        // Notification id 0 carries the message as its text and the app name as its title; the
        // static lastMessage keeps the last message received.
        Notification shown = notifications().getNotification(0);
        assertEquals("Your credit was added", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your credit was added", GcmIntentService.lastMessage);
        assertTrue(refreshAsked());
        // The tap intent, unwrapped from the PendingIntent, opens ActivityMain.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void withNotificationsOffAPushShowsNothing() {
        // Turned off before the push: push() still requires the service to start, but nothing is
        // posted and no refresh is asked for.
        PreferencesManager.getInstance(app).setNotificationEnabled(false);
        push("Silent");
        assertNull(notifications().getNotification(0));
        assertEquals(0, notifications().size());
        assertTrue(!refreshAsked());
    }

    @Test
    public void pushScreenShowsTheMessageAndOpensTheApp() {
        ActivityPush activity = Robolectric.buildActivity(ActivityPush.class,
                new Intent().putExtra("push", "A new voice is here")).setup().get();
        assertEquals("A new voice is here", ((TextView) activity.findViewById(R.id.tv_push_message)).getText().toString());
        java.util.ArrayList<android.view.View> open = new java.util.ArrayList<>();
        // The open button is found by its text, not by an id.
        activity.getWindow().getDecorView().findViewsWithText(open, activity.getString(R.string.push_open), android.view.View.FIND_VIEWS_WITH_TEXT);
        open.get(0).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertEquals("push", main.getAction());
        assertEquals("A new voice is here", main.getStringExtra("push"));
        // The click also finishes the push screen.
        assertTrue(activity.isFinishing());
    }
}
