package com.selvirex.fun_call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.objects.Popup;
import com.selvirex.fun_call.utiles.PreferencesManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendStandIn;

/** Register the user's own number as caller id in two steps; the country follows the prefix. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChangeNumberTest {
    private ActivityChangeNumber activity;

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.start();
    }

    @Before
    public void open() throws Exception {
        Users.signIn();
        activity = Robolectric.buildActivity(ActivityChangeNumber.class).setup().get();
    }

    @Test
    public void registersTheNumberWithTheCodeFromTheCall() throws Exception {
        RadioButton myNumber = activity.findViewById(R.id.rb_my_number);
        // Before any registration the default-number option is selected and the my-number option
        // cannot be chosen.
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_default_number)).isChecked());
        assertTrue(!myNumber.isEnabled());

        type(R.id.et_change_number_register, "+44 20 7946 0958");
        // Spinner items are "code,ISO" strings; the typed +44 prefix selects Great Britain before
        // anything is sent.
        assertEquals("44,GB", selectedCountry());
        activity.onSendRegister(null);
        View codeLayout = activity.findViewById(R.id.rl_change_number_register_code_send);
        // The request completes off the test thread, so the test polls until the code-entry layout
        // appears.
        Users.await(() -> codeLayout.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.wait_for_call_code), popupText());

        type(R.id.et_change_number_code_register, BackendStandIn.lastRegisterCode());
        activity.onSendCode(null);
        // On success the my-number option is checked and shows the number, code entry is hidden,
        // and my_number is saved as the caller id type.
        Users.await(() -> myNumber.isChecked());
        assertEquals("+44 20 7946 0958", myNumber.getText().toString());
        assertEquals(View.GONE, codeLayout.getVisibility());
        assertEquals("my_number", PreferencesManager.getInstance(activity).getCallerIdType());
        assertEquals(activity.getString(R.string.register_registered), popupText());
    }

    @Test
    public void aRequestThatFailsSaysSoAndTheNumberCanBeSentAgain() throws Exception {
        // nothing listens on the discard port: the request can't get through
        Users.route(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 9)));
        try {
            type(R.id.et_change_number_register, "+44 20 7946 0958");
            activity.onSendRegister(null);
            View send = activity.findViewById(R.id.iv_register_send);
            // The send button is disabled while the request is in flight and enabled again once it
            // fails.
            assertFalse(send.isEnabled());
            Users.await(send::isEnabled);
            assertEquals(activity.getString(R.string.no_internet_connection), popupText());
        } finally {
            // Restores direct routing even when an assertion fails, so later tests can reach the
            // backend.
            Users.route(Proxy.NO_PROXY);
        }
    }

    @Test
    public void countryFollowsTheTypedPrefix() {
        assertEquals("1,US", selectedCountry());   // no SIM country and none saved
        // The cases run in order and build on the previous selection: a 00 prefix works like +,
        // while an unknown prefix such as +999, or a number with neither + nor 00, keeps the
        // country already chosen (Israel, then Germany).
        String[][] cases = {{"+1 202", "1,US"}, {"00351 21", "351,PT"}, {"+7 495", "7,RU"},
                {"+972 3", "972,IL"}, {"+999 1", "972,IL"}, {"0049 30", "49,DE"}, {"555 1234", "49,DE"}};
        for (String[] c : cases) {
            type(R.id.et_change_number_register, c[0]);
            assertEquals(c[0], c[1], selectedCountry());
        }
        // Runs the work posted to the main looper, so the saved country and the flag reflect the
        // last case.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", PreferencesManager.getInstance(activity).getCallingCountry(""));
        ImageView flag = activity.findViewById(R.id.iv_country);
        assertEquals(R.drawable.flag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String selectedCountry() {
        return (String) ((Spinner) activity.findViewById(R.id.sp_country)).getSelectedItem();
    }

    private String popupText() {
        Intent popup;
        String text = null;
        // Consumes every started activity and keeps the last popup's text, so each call sees only
        // popups since the previous call; returns null when there are none.
        while ((popup = shadowOf(activity).getNextStartedActivity()) != null) {
            text = ((Popup) popup.getSerializableExtra("popup")).messageText;
        }
        return text;
    }
}
