/*
 * Opens SmsFragment inside ActivityFragmentHolder the way the main screen does, over the contacts
 * ContactsHost provides, and checks the selection rules and the send flow. Setup turns on the
 * telephony feature, clears the last sent text and signs in a backend user. Sending needs at least
 * seven selected contacts: below that the counter reads "selected/7", and at seven it shows the
 * send label. Once SEND_SMS is granted, the app reports the share to the backend, shows a toast
 * and broadcasts a caller-info refresh, then sends the texts while a progress dialog stays open.
 */
package com.selvirex.fun_call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.objects.Contact;
import com.selvirex.fun_call.utiles.ActivityFragmentHolder;

import host.ContactsHost;

import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendStandIn;

/** Share by SMS to seven or more contacts, favourites preselected, and report the share. */
@RunWith(RobolectricTestRunner.class)
public class SmsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityFragmentHolder holder;
    private SmsFragment fragment;

    @BeforeClass
    public static void backend() throws Exception {
        // Started once for the whole class; each test signs in a fresh user in open().
        BackendStandIn.start();
    }

    @Before
    public void open() throws Exception {
        ContactsHost.install(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Cleared so that the assertNull in the fewer-than-seven test sees only that test's sends.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Users.signIn();
        // as ActivityMain.onShareSms opens it
        Intent intent = new Intent(app, ActivityFragmentHolder.class)
                .putExtra("fragment", SmsFragment.class.getName()).putExtra("fragment_title", "Share");
        holder = Robolectric.buildActivity(ActivityFragmentHolder.class, intent).setup().get();
        // The fragment is found by a tag equal to its class name, the same name passed in the
        // "fragment" extra.
        fragment = (SmsFragment) holder.getSupportFragmentManager().findFragmentByTag(SmsFragment.class.getName());
    }

    @Test
    public void selectsAllSendsToEachAndReportsTheShare() throws Exception {
        ListView list = holder.findViewById(R.id.lv_sms);
        // the hidden contact is left out; starred ones come first and are preselected
        assertEquals(ContactsHost.CONTACTS.length - 1, list.getAdapter().getCount());
        assertEquals("Alice Walker", ((Contact) list.getAdapter().getItem(0)).name);
        // Items 0 and 1 are the preselected favourites: two of the seven needed, so the send
        // button stays disabled.
        assertTrue(((Contact) list.getAdapter().getItem(1)).selected);
        assertFalse(((Contact) list.getAdapter().getItem(2)).selected);
        assertEquals("2/7", counter());
        assertFalse(holder.findViewById(R.id.bt_send_sms).isEnabled());

        CheckedTextView selectAll = holder.findViewById(R.id.ctv_select_all);
        // Select all picks every listed contact, at least seven, so the counter switches to the
        // send label, the toggle offers to remove all, and the button is enabled.
        selectAll.performClick();
        assertEquals(app.getString(R.string.sms_delete_all_contacts), selectAll.getText().toString());
        assertEquals(app.getString(R.string.sms_send), counter());
        assertTrue(holder.findViewById(R.id.bt_send_sms).isEnabled());

        holder.findViewById(R.id.bt_send_sms).performClick();
        // SEND_SMS is asked for; the manifest declares it and the contacts permission ContactsHost grants
        ShadowActivity.PermissionsRequest asked = shadowOf(holder).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS), Arrays.asList(asked.requestedPermissions));
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).containsAll(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS)));
        // Routing starts right before the result is delivered, so requested holds only the
        // connections the share flow makes.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        List<URI> requested = Users.route(Proxy.NO_PROXY);
        // The grant is delivered by calling onRequestPermissionsResult with the request's own code
        // and permissions.
        holder.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Users.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("free minutes added"));
        // The full toast names the two free minutes added for the share.
        assertEquals("Thanks for sharing by sms: 2 free minutes added", ShadowToast.getTextOfLatestToast());
        // The share is followed by a get_caller_info broadcast asking for fresh caller info.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "get_caller_info".equals(i.getAction())));
        // The share report is the first connection, and it goes to the backend over https.
        assertEquals(Arrays.asList(URI.create("https://backend.example/")), requested.subList(0, 1));
        // the progress stays until the texts are sent, after the share's answer
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // the last selected contact gets the text last, its number as digits with its leading +
        Users.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null
                && "+15550100008".equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress()));
        // Each text is the sms_text string resource.
        assertEquals(app.getString(R.string.sms_text), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // The dialog closes only once the texts are out.
        Users.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sendsNothingToFewerThanSeven() {
        // The fragment's own list, read by reflection, so selections can be counted directly
        // instead of through the counter text.
        List<Contact> contacts = ReflectionHelpers.getField(fragment, "contacts");
        ListView list = holder.findViewById(R.id.lv_sms);
        // Positions 2 to 5 add four contacts to the two favourites: 6 of 7.
        for (int i = 2; i < 6; i++) shadowOf(list).performItemClick(i);
        assertEquals("6/7", counter());
        // Called directly, bypassing the disabled button: with six selected it only shows a toast
        // and sends nothing.
        fragment.sendSms();
        assertEquals(app.getString(R.string.sms_enter_numbers), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // The seventh selection reaches the minimum.
        shadowOf(list).performItemClick(6);
        assertEquals(7, contacts.stream().filter(c -> c.selected).count());
        assertEquals(app.getString(R.string.sms_send), counter());
        shadowOf(list).performItemClick(0);   // a favourite can be left out too
        assertEquals("6/7", counter());
    }

    private String counter() {
        return ((TextView) holder.findViewById(R.id.tv_counter_temp)).getText().toString();
    }
}
