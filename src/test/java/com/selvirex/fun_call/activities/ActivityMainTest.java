/*
 * Runs ActivityMain under Robolectric against the backend that BackendStandIn serves, with SIP and
 * IAX hosts installed before each test. Every test starts with open(), which builds the activity
 * and blocks until caller info, a push token and a registered SIP account are all present, so
 * assertions never race the first backend round trip. The tests then read views, click them, and
 * answer the activities ActivityMain starts through its ShadowActivity. Its getNextStartedActivity
 * hands out started intents oldest first, so each test drains them in the order the screen
 * produced them.
 */
package com.selvirex.fun_call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.gcm.GcmIntentService;
import com.selvirex.fun_call.objects.Popup;
import com.selvirex.fun_call.objects.receive.JsonGetCallerInfo;
import com.selvirex.fun_call.utiles.ActivityFragmentHolder;
import com.selvirex.fun_call.utiles.PreferencesManager;

import host.IaxHost;
import host.SipHost;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.service.ABTOSipService;

import stubs.backend.BackendStandIn;

/** ActivityMain filled from the backend, and a call placed from it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton the activity writes its backend answers into; open() polls it and the
     * tests compare the screen against it.
     */
    private final PreferencesManager prefs = PreferencesManager.getInstance(app);
    private ActivityMain main;
    private ActivityController<ActivityMain> controller;

    @BeforeClass
    public static void backend() throws Exception {
        // Started once per class, so all tests here share one backend.
        BackendStandIn.start();
    }

    @Before
    public void hosts() {
        SipHost.install(app);
        IaxHost.install(app);
        // READ_CONTACTS is not granted, so ActivityMain's popup lists only the contacts
        // permission, as the first test checks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** ActivityMain once its caller info arrived and the SIP account is up. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        // Polls until all three conditions hold; the account check waits for a non-negative id
        // from the SIP stack's phone object.
        Users.await(() -> prefs.getCallerInfo() != null && !prefs.getPushToken().isEmpty()
                && ((AbtoApplication) app).getAbtoPhone().getCurrentAccountId() >= 0);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void call(String number) {
        ((EditText) main.findViewById(R.id.et_main_number)).setText(number);
        // The click returns as soon as the handler does, so callers await whatever the call path
        // starts.
        main.findViewById(R.id.bt_main_call).performClick();
    }

    @Test
    public void startFillsTheScreenFromTheBackend() throws Exception {
        open();
        JsonGetCallerInfo info = prefs.getCallerInfo();
        // The user id from caller info is what the activity stores as the email, and it must not
        // be blank.
        assertEquals(info.set_userid, prefs.getEmail());
        assertFalse(prefs.getEmail().isEmpty());
        // The expected texts go through the same string resources, so only the numbers 3 and 1
        // from the backend's answer are checked.
        assertEquals(app.getString(R.string.main_credit, 3), text(R.id.tv_main_credit));
        assertEquals(app.getString(R.string.main_records_left, 1), text(R.id.tv_main_records_left));

        // the missing permission is asked through the popup, then from the system
        ShadowActivity shadow = shadowOf(main);
        Intent ask = shadow.getNextStartedActivity();
        // Only contacts is listed because the other three permissions were granted in hosts().
        assertEquals(Arrays.asList(R.string.main_permission_contacts), ((Popup) ask.getSerializableExtra("popup")).permissions);
        // Approving with popup_action true is what makes the activity go on to the system
        // permission request.
        shadow.receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("popup_action", true));
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_CONTACTS));

        // a suggestion opens its page
        ((Button) ((LinearLayout) main.findViewById(R.id.ll_main_suggestions)).getChildAt(0)).performClick();
        Intent page = shadow.getNextStartedActivity();
        assertEquals(ActivityFragmentHolder.class.getName(), page.getComponent().getClassName());
        assertEquals(SuggestionWebFragment.class.getName(), page.getStringExtra("fragment"));
        // Child 0 maps to message_list entry 0, so the buttons follow the list order.
        assertEquals(info.message_list.get(0), page.getSerializableExtra("suggestion"));

        // a push while in front shows its message
        GcmIntentService.lastMessage = "New voices!";
        app.sendBroadcast(new Intent("get_caller_info"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New voices!", shadow.getNextStartedActivity().getStringExtra("push"));
        // The activity clears the message after showing it, so the same push is not shown twice.
        assertNull(GcmIntentService.lastMessage);
    }

    @Test
    public void aCallGoesOutThroughSipAndOpensTheCallScreen() throws Exception {
        open();
        ShadowActivity shadow = shadowOf(main);
        // Drained so that the next started intent is the dialer.
        shadow.getNextStartedActivity();   // the permissions popup
        ((RadioButton) main.findViewById(R.id.rb_main_high)).setChecked(true);
        call("555-0100-001");
        // The call is placed after the click handler returns, so the dialer intent appears later.
        Users.await(() -> shadow.peekNextStartedActivity() != null);
        Intent dialer = shadow.getNextStartedActivity();
        assertEquals(ActivityDialer.class.getName(), dialer.getComponent().getClassName());
        assertEquals("555-0100-001", dialer.getStringExtra("call_number"));
        assertEquals("high", dialer.getStringExtra("call_pitch"));
        assertEquals(3 * 60, dialer.getIntExtra("call_max_time", 0));
        // Binding with a null intent gives the SIP service's interface; its last session is the
        // newest call.
        SipCallSession[] calls = ((ISipService) SipHost.service.onBind(null)).getCalls();
        // The number reaches the SIP stack without its dashes: 555-0100-001 becomes 5550100001.
        assertTrue(calls[calls.length - 1].getRemoteContact().contains("5550100001"));

        // the finished call refreshes the credit and asks for a rating, once
        shadow.receiveResult(dialer, Activity.RESULT_OK, new Intent());
        Users.await(() -> text(R.id.tv_main_credit).equals(app.getString(R.string.main_credit, 2)));
        Intent like = shadow.getNextStartedActivity();
        assertEquals(ActivityLikePopup.class.getName(), like.getComponent().getClassName());
        // Declining the rating with popup_action false sends the user to the feedback screen
        // instead.
        shadow.receiveResult(like, Activity.RESULT_OK, new Intent().putExtra("popup_action", false));
        assertEquals(ActivityEmail.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.receiveResult(dialer, Activity.RESULT_OK, new Intent());
        // A second finished call starts nothing, so the rating popup comes only once.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void aCallAfterTheScreenIsCreatedAgainConnects() throws Exception {
        open();
        main = controller.recreate().get();   // a rotation: the SIP stack restarts and the account registers again
        ShadowActivity shadow = shadowOf(main);
        Users.await(() -> text(R.id.tv_main_credit).equals(app.getString(R.string.main_credit, 3)));   // VoIP started again
        while (shadow.getNextStartedActivity() != null) { }   // both permission popups
        call("555-0100-002");
        Users.await(() -> shadow.peekNextStartedActivity() != null);
        ActivityDialer dialer = Robolectric.buildActivity(ActivityDialer.class, shadow.getNextStartedActivity()).setup().get();
        // Moves the main looper past the service's trying and ringing delays so the call can be
        // answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ABTOSipService.TRYING_MS + ABTOSipService.RING_MS));
        // A timer in mm:ss form means the call got connected.
        Users.await(() -> ((TextView) dialer.findViewById(R.id.tv_call_timer)).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void aRefusedCallShowsTheBackendsText() throws Exception {
        open();
        ShadowActivity shadow = shadowOf(main);
        shadow.getNextStartedActivity();   // the permissions popup
        call("55501");
        // Five digits are refused on the device with a toast, before any backend request.
        assertEquals(app.getString(R.string.main_enter_recipient_number), ShadowToast.getTextOfLatestToast());
        call("55-501-0");   // long enough here, too few digits for the backend
        Users.await(() -> shadow.peekNextStartedActivity() != null);
        Intent popup = shadow.getNextStartedActivity();
        assertEquals(ActivityPopup.class.getName(), popup.getComponent().getClassName());
        // The popup carries the backend's error text unchanged.
        assertEquals("Please enter a valid phone number", ((Popup) popup.getSerializableExtra("popup")).messageText);
        // Nothing else is started, so no dialer opens for a refused number.
        assertNull(shadow.getNextStartedActivity());
    }
}
