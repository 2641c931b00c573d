/*
 * Settings screen. onCreate finds the views, then fills them from PreferencesManager and
 * CommonUtils: the notification checkbox, user id and app version. The public View-taking handlers
 * react to taps. The notification handler writes the checkbox state back to preferences. The other
 * handlers open terms, a video, support, the change-number screen or a share chooser, and each
 * logs a click event under category "ActivitySettings". The +1 button is set up again on every
 * resume, and screen start and stop are reported to Google Analytics.
 */
package com.selvirex.fun_call.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.plus.PlusOneButton;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.utiles.CommonUtils;
import com.selvirex.fun_call.utiles.MyApp;
import com.selvirex.fun_call.utiles.PreferencesManager;

public class ActivitySettings extends Activity {

    private CheckBox notificationCheckBox;
    private TextView userIdView;
    private TextView versionView;
    private PlusOneButton plusOneButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bindViews();
        populateViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, not once in onCreate, so the button is set up again whenever the
        // screen returns; 30 is the request code the button uses for the activity it launches.
        plusOneButton.initialize(getString(R.string.google_plus),
                30);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    public void onNotificationClicked(View view) {
        // By the time the click handler runs, the CheckBox has already toggled, so isChecked gives
        // the new state that gets stored.
        PreferencesManager.getInstance(getHostActivity()).setNotificationEnabled(notificationCheckBox.isChecked());
    }

    public void onTerms(View view) {
        CommonUtils.showWebDialog(getHostActivity(),
                getString(R.string.toc_title),
                getString(R.string.smart_url_toc));
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivitySettings").setAction("Terms").setLabel("click").build());
    }

    public void onInstructionsVideo(View view) {
        CommonUtils.openUrl(getHostActivity(), getString(R.string.smart_url_instruction_video));
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivitySettings").setAction("Instructions").setLabel("click").build());

    }

    public void onSupport(View view) {
        // The email, country and model go through Uri.encode because they may hold reserved
        // characters, while SDK_INT and the version name are appended as they are. Spaces are
        // stripped from the model first, so "Pixel 7" is sent as "Pixel7".
        String url = "https://api.service.example/support_page/index.php?user_id=" +
                Uri.encode(PreferencesManager.getInstance(getHostActivity()).getEmail()) +
                "&os=Android&os_version=" + Build.VERSION.SDK_INT +
                "&app_version=" + CommonUtils.getAppVersionName(getHostActivity()) +
                "&country=" + Uri.encode(PreferencesManager.getInstance(getHostActivity()).getUserCountry()) +
                "&device_name=" + Uri.encode(Build.MODEL.replace(" ", ""));

        // The page opens inside CleanWebFragment, passed by class name, with the support string as
        // title.
        CommonUtils.openFragment(getHostActivity(), CleanWebFragment.class.getName(), getString(R.string.main_support), url);
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivitySettings").setAction("Support").setLabel("click").build());

    }

    public void onChangeNumber(View view) {

        Intent intent = new Intent(getHostActivity(), ActivityChangeNumber.class);
        startActivity(intent);
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivitySettings").setAction("ChangeNumber").setLabel("click").build());

    }

    public void onShareOn(View view) {
        // The tracker call comes after startActivity, so if the chooser launch throws, the trace
        // is printed and no analytics event is sent.
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.smart_url_share_on));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.main_shareon_header)));
            MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivitySettings").setAction("ShareOn").setLabel("click").build());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void bindViews() {
        notificationCheckBox = (CheckBox) findViewById(R.id.cb_notification);
        userIdView = (TextView) findViewById(R.id.tv_email_userid);
        versionView = (TextView) findViewById(R.id.tv_email_version);
        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
    }

    private void populateViews() {
        notificationCheckBox.setChecked(PreferencesManager.getInstance(getHostActivity()).isNotificationEnabled(true));
        // Each format string takes one argument: the stored email here, the version name on the
        // next line.
        userIdView.setText(getString(R.string.settings_user_id, PreferencesManager.getInstance(this).getEmail()));
        versionView.setText(getString(R.string.settings_version, CommonUtils.getAppVersionName(this)));

    }

    private Activity getHostActivity() {
        return this;
    }

}
