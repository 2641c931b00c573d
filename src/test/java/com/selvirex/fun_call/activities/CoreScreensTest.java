/*
 * Opens each screen directly, without the backend: settings, the two web fragments inside
 * ActivityFragmentHolder, feedback mail, the rate popup and ActivityPopup. Before each test the
 * stored email is set to "u42", which the screens show and put into urls and mail subjects. tap()
 * finds a clickable view by its string text and clicks it, and next() takes the oldest intent the
 * activity started, so the assertions follow the order of the taps.
 */
package com.selvirex.fun_call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.objects.Popup;
import com.selvirex.fun_call.objects.receive.Suggestion;
import com.selvirex.fun_call.utiles.ActivityFragmentHolder;
import com.selvirex.fun_call.utiles.PreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, web pages, feedback, rate popup and popup, each from its start. */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

    @Before
    public void user() {
        // Read back by the screens as the user id.
        PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setEmail("u42");
    }

    /** Taps the button showing the string text. */
    private static void tap(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching ignores case and also hits views whose text only contains the string.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Drops plain labels that show the same text.
        found.removeIf(view -> !view.isClickable());
        // get(0) throws if nothing clickable matched; performClick returns false when the view has
        // no click listener, failing with the text as the message.
        assertTrue(activity.getString(text), found.get(0).performClick());
        // Runs any work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsShowTheUserAndOpenEachPage() {
        ActivitySettings activity = Robolectric.setupActivity(ActivitySettings.class);
        assertEquals("User ID: u42", ((TextView) activity.findViewById(R.id.tv_email_userid)).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tv_email_version)).getText().toString());

        CheckBox notifications = activity.findViewById(R.id.cb_notification);
        // Notifications start enabled.
        assertTrue(notifications.isChecked());
        notifications.performClick();
        // One click turns the stored setting off.
        assertFalse(PreferencesManager.getInstance(activity).isNotificationEnabled(true));

        tap(activity, R.string.main_support);
        Intent support = next(activity);
        assertEquals(ActivityFragmentHolder.class.getName(), support.getComponent().getClassName());
        assertEquals(CleanWebFragment.class.getName(), support.getStringExtra("fragment"));
        // Only the start is fixed; the url may carry more parameters after it.
        assertTrue(support.getStringExtra("fragment_action").startsWith(
                "https://api.service.example/support_page/index.php?user_id=u42&os=Android&os_version=35&app_version=1.0"));

        tap(activity, R.string.settings_change_number);
        assertEquals(ActivityChangeNumber.class.getName(), next(activity).getComponent().getClassName());
        tap(activity, R.string.settings_video);
        // The video opens by its data uri, which comes from a string resource.
        assertEquals(activity.getString(R.string.smart_url_instruction_video), next(activity).getDataString());
        tap(activity, R.string.settings_share);
        // Share goes through a chooser, so the real send intent sits in EXTRA_INTENT.
        Intent shared = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.smart_url_share_on), shared.getStringExtra(Intent.EXTRA_TEXT));
        tap(activity, R.string.settings_terms);
        // Terms open as an alert dialog, not as an activity.
        assertEquals(activity.getString(R.string.toc_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void webPagesLoadTheSupportPageMailtoAndTheAccountPage() {
        String url = "https://api.service.example/support_page/index.php?user_id=u42";
        Activity holder = Robolectric.buildActivity(ActivityFragmentHolder.class, new Intent()
                .putExtra("fragment", CleanWebFragment.class.getName())
                .putExtra("fragment_title", "Support").putExtra("fragment_action", url)).setup().get();
        assertEquals("Support", ((TextView) holder.findViewById(R.id.tv_title)).getText().toString());
        WebView web = holder.findViewById(R.id.wv_web);
        // The fragment loads the fragment_action url on start.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A mailto link is not loaded; it becomes an ACTION_SEND intent with the address and
        // subject taken from the link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@mail.example?subject=Hi&body=Text");
        Intent mail = next(holder);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.service.example/other");
        // Any other link stays in the same WebView.
        assertEquals("https://api.service.example/other", shadowOf(web).getLastLoadedUrl());

        Suggestion suggestion = new Suggestion();
        suggestion.text = "Your account";
        holder = Robolectric.buildActivity(ActivityFragmentHolder.class, new Intent()
                .putExtra("fragment", SuggestionWebFragment.class.getName())
                .putExtra("suggestion", suggestion)).setup().get();
        // The suggestion's text becomes the headline, while the page url is built from the stored
        // user id, not from the suggestion.
        assertEquals("Your account", ((TextView) holder.findViewById(R.id.tv_headline)).getText().toString());
        assertEquals("https://backend.example/paypal/user_view.php?user_id=u42",
                shadowOf((WebView) holder.findViewById(R.id.wv_web)).getLastLoadedUrl());
    }

    @Test
    public void feedbackRejectsAShortTextAndMailsALongOne() {
        ActivityEmail activity = Robolectric.setupActivity(ActivityEmail.class);
        EditText issue = activity.findViewById(R.id.et_issue);
        issue.setText("too short");
        tap(activity, R.string.email_send);
        // "too short" is refused with a toast and the screen stays open.
        assertEquals(activity.getString(R.string.like_fill_all_text), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        issue.setText("The call dropped after a minute");
        tap(activity, R.string.email_send);
        // The mail also goes through a chooser.
        Intent mail = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        // The address starts with a fixed prefix followed by parts naming the platform and
        // version.
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].startsWith("feedback.desk+Android_35_V1.0_"));
        assertEquals("funCall - sent from: u42", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body begins with the typed issue; more text may follow it.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("The call dropped after a minute"));
        // The screen closes once the mail is handed off.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePopupAnswersLikeDislikeAndLater() {
        int[] buttons = {R.string.like_approve, R.string.like_decline, R.string.like_later};
        // Index 0 is like, 1 is dislike, 2 is later; each round builds a fresh popup because every
        // tap finishes it.
        for (int i = 0; i < buttons.length; i++) {
            ActivityLikePopup popup = Robolectric.setupActivity(ActivityLikePopup.class);
            tap(popup, buttons[i]);
            assertTrue(popup.isFinishing());
            // Like and dislike answer RESULT_OK; later answers RESULT_CANCELED.
            assertEquals(i < 2 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
            // The default passed is the opposite of the expected value, so a missing extra fails:
            // for like the default is false and true is expected.
            if (i < 2) assertEquals(i == 0, shadowOf(popup).getResultIntent().getBooleanExtra("popup_action", i != 0));
        }
    }

    /**
     * Builds the popup from a serializable Popup carrying two permission string ids.
     */
    private static ActivityPopup popup(String decline, boolean cancelable) {
        Popup popup = new Popup();
        popup.titleText = "Permissions";
        popup.messageText = "The app needs these";
        popup.approveButtonText = "Allow";
        popup.declineButtonText = decline;
        popup.cancelable = cancelable;
        popup.permissions = new ArrayList<>(Arrays.asList(R.string.settings_notifications, R.string.call_speaker));
        return Robolectric.buildActivity(ActivityPopup.class, new Intent().putExtra("popup", popup)).setup().get();
    }

    @Test
    public void popupShowsItsTextsAndPermissionsAndAnswers() {
        ActivityPopup activity = popup("Not now", false);
        assertEquals("Permissions", ((TextView) activity.findViewById(R.id.tv_popup_title)).getText().toString());
        assertEquals("The app needs these", ((TextView) activity.findViewById(R.id.tv_popup_massage)).getText().toString());
        ListView permissions = activity.findViewById(R.id.lv_popup_permissions);
        assertEquals(2, permissions.getAdapter().getCount());
        View row = permissions.getAdapter().getView(1, null, permissions);
        // Row 1 is the second id, call_speaker.
        assertEquals("Speaker", ((TextView) row.findViewById(R.id.tv_permission_text)).getText().toString());

        activity.findViewById(R.id.bt_popup_decline).performClick();
        // Decline still answers RESULT_OK, with popup_action false; for ActivityPopup,
        // RESULT_CANCELED comes from back instead.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("popup_action", true));
        // The first popup finished on decline, so a new one is built.
        activity = popup("Not now", false);
        activity.findViewById(R.id.bt_popup_approve).performClick();
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("popup_action", false));
    }

    @Test
    public void popupBackClosesOnlyACancelablePopupAndNoDeclineTextHidesDecline() {
        ActivityPopup fixed = popup("Not now", false);
        fixed.onBackPressed();
        // A popup that is not cancelable ignores back.
        assertFalse(fixed.isFinishing());
        ActivityPopup cancelable = popup(null, true);
        // With a null decline text, the decline button is hidden.
        assertEquals(View.GONE, cancelable.findViewById(R.id.bt_popup_decline).getVisibility());
        cancelable.onBackPressed();
        assertTrue(cancelable.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelable).getResultCode());
    }
}
