/*
 * Drives ActivityMain under Robolectric to check the call history list, the dialog each row opens,
 * and how recording credits are spent. The backend starts once per class. Each test first seeds it
 * through Users with a sign-in, purchases and placed calls, then calls open(), which waits until
 * the list holds the expected number of rows. Network answers arrive on the main looper, so every
 * wait goes through Users.await, which idles the looper between polls. Users.route replaces the
 * system proxy selector and returns a list that records each URI a connection is opened for from
 * then on.
 */
package com.selvirex.fun_call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.objects.receive.Recordings;

import host.ContactsHost;
import host.IaxHost;
import host.SipHost;

import java.io.File;
import java.net.Proxy;
import java.net.URI;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendStandIn;

/** The call history in ActivityMain, its record dialog, and the recording credit rules. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsFragmentTest {
    /**
     * Dialled in the first test as its only recorded call, so the newest row resolves to the
     * contact's name instead of this number.
     */
    private static final String BOB = "(555) 010-0002";   // a contact of ContactsHost
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can drive the activity's lifecycle, as the late-delete test does when it
     * destroys the screen.
     */
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;
    private ListView list;

    /**
     * Started once for the whole class; each test signs in its own user so records from earlier
     * tests don't show up.
     */
    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.start();
    }

    @Before
    public void hosts() {
        ContactsHost.install(app);
        SipHost.install(app);
        IaxHost.install(app);
        // Recording, phone state and storage are granted before each test; the download check
        // later reads a file in the public Downloads directory.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void pagesDownloadsPlaysSharesDeletesAndCallsBack() throws Exception {
        String user = Users.signIn();
        Users.bought(user, "code_1");   // ten minutes more
        // Eleven unrecorded calls to numbers ending 10 to 20 come before one recorded call to BOB,
        // giving twelve records with the recorded one newest, at index 0.
        for (int i = 0; i < 11; i++) Users.placedCall(user, "55502000" + (10 + i), false);
        Users.placedCall(user, BOB, true);
        // Routing starts only after the seeding posts, so asked holds just the app's own requests;
        // Users.post uses plain http and would otherwise fail the scheme check at the end.
        List<URI> asked = Users.route(Proxy.NO_PROXY);
        // The first load shows ten of the twelve records; selecting row 9 reaches the end of the
        // list, which loads the remaining two.
        open(10);
        list.setSelection(9);   // scrolled to the end: the next page
        Users.await(() -> list.getAdapter().getCount() == 12);
        Recordings.Recording newest = (Recordings.Recording) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.tv_record_name)).getText().toString());
        // One recording credit is left before anything is downloaded.
        assertEquals(app.getString(R.string.main_records_left, 1), recordsLeft());

        // Downloading an unpaid recording spends the credit: rec_purchased on the row's own object
        // becomes "1" and the counter drops from 1 to 0.
        dialogButton(0, R.id.dialog_recording_download).performClick();
        assertEquals("1", newest.rec_purchased);
        assertEquals(app.getString(R.string.main_records_left, 0), recordsLeft());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file name is built from the contact name, the dialled number and the start date; the
        // wait passes once the file holds more than 44 bytes.
        Users.await(() -> new File(downloads, "Bob Stone " + newest.dialout_num + " (" + newest.start_date + ").mp3").length() > 44);

        dialogButton(0, R.id.dialog_recording_play).performClick();
        // Play starts ActivityPlaySound with a url whose query carries the recording's uniqueid
        // and the user id.
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlaySound.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("url").endsWith("?uniqueid=" + newest.uniqueid + "&user_id=" + user));

        dialogButton(0, R.id.dialog_recording_share).performClick();
        // Share starts a chooser; the share intent itself sits inside it as EXTRA_INTENT, and its
        // stream uri carries the contact name used for the downloaded file.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().contains("Bob Stone"));

        // a call without recording offers no play, share or download; delete asks first
        assertEquals(View.GONE, dialogButton(1, R.id.dialog_recording_play).getVisibility());
        // Row 1 is the newest unrecorded call. Delete opens a confirmation whose positive button
        // sends the request; once the toast confirms the answer, the list has dropped from twelve
        // rows to eleven.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_recording_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Users.await(() -> app.getString(R.string.recordings_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, list.getAdapter().getCount());

        // Only opens the dialog for row 0; the dialog is then fetched so the test can check that
        // it closes after the click.
        dialogButton(0, R.id.dialog_recording_call);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_recording_call).performClick();
        assertFalse(dialog.isShowing());
        // Calling back closes the dialog and puts the recording's dialled number into the main
        // number field.
        assertEquals(newest.dialout_num, ((EditText) main.findViewById(R.id.et_main_number)).getText().toString());
        // the user's id and recordings go over HTTPS only
        assertTrue(asked.contains(URI.create("https://api.voice-service.example/")));
        // The whole list is the failure message, so any stray http URI is printed if the check
        // fails.
        assertFalse(asked.toString(), asked.stream().anyMatch(u -> "http".equals(u.getScheme())));
    }

    /**
     * Confirms a delete while each connection waits 500 ms, destroys the activity while the
     * request is still waiting, then checks that the backend did delete the record and lets the
     * late answer reach the main looper.
     */
    @Test
    public void aDeleteAnsweredAfterTheScreenIsLeftIsDropped() throws Exception {
        String user = Users.signIn();
        Users.placedCall(user, "5550300003", false);
        open(1);
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_recording_delete).performClick();
        // Routed only now, so the delay applies to the delete request and not to the history load.
        Users.route(Proxy.NO_PROXY, 500);   // a slow network: the answer comes after the screen is left
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled once so the confirmation click is handled before the lifecycle runs through to
        // destroy.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // Back to no delay, so the backend polls below are not slowed.
        Users.route(Proxy.NO_PROXY);
        // latestRecord reads element 0 of the history, so it throws once the user's only record is
        // gone; that throw shows the delete reached the backend.
        Users.await(() -> {
            try {
                Users.latestRecord(user);
                return false;
            } catch (Exception deleted) {
                return true;
            }
        });
        // Half a second of real time lets the late answer arrive on the main looper after destroy;
        // an exception while handling it would surface here.
        Users.idleRealTime(500);
    }

    @Test
    public void aRecordingCostsOneCreditOnceAndTheEmptyHistoryShowsSo() throws Exception {
        Users.signIn();
        // A user with no calls gets the empty view, and the list container is hidden.
        open(-1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_no_records).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_recordings).getVisibility());

        // A second sign-in replaces the stored user; this one has two recorded calls.
        String user = Users.signIn();
        Users.placedCall(user, "5550300001", true);
        Users.placedCall(user, "5550300002", true);
        open(2);
        Recordings.Recording first = (Recordings.Recording) list.getAdapter().getItem(0);
        Recordings.Recording second = (Recordings.Recording) list.getAdapter().getItem(1);
        // Downloading row 0 spends the only credit, so row 0 can be played from then on and row 1
        // cannot.
        dialogButton(0, R.id.dialog_recording_download).performClick();
        assertEquals(app.getString(R.string.main_records_left, 0), recordsLeft());
        dialogButton(0, R.id.dialog_recording_play).performClick();   // bought: free from now on
        assertEquals(ActivityPlaySound.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Row 1 is unpaid with no credit left: a toast asks for credit, its rec_purchased stays
        // "0", and no activity is started.
        dialogButton(1, R.id.dialog_recording_play).performClick();
        assertEquals(app.getString(R.string.recordings_must_purchase_credit), ShadowToast.getTextOfLatestToast());
        assertEquals("1", first.rec_purchased);
        assertEquals("0", second.rec_purchased);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** ActivityMain with the history loaded: count records, or -1 for the empty state. */
    private void open(int count) throws Exception {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        // The list view is looked up on each poll until it exists. The second wait passes on the
        // visible empty view when count is -1, and otherwise on an adapter holding exactly count
        // rows.
        Users.await(() -> (list = main.findViewById(R.id.lv_recordings)) != null);
        Users.await(() -> count < 0 ? main.findViewById(R.id.rl_no_records).getVisibility() == View.VISIBLE
                : list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    private View dialogButton(int position, int id) {
        // Each call clicks the row again, so a new dialog opens and the button is looked up in the
        // latest one.
        shadowOf(list).performItemClick(position);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String recordsLeft() {
        return ((TextView) main.findViewById(R.id.tv_main_records_left)).getText().toString();
    }
}
