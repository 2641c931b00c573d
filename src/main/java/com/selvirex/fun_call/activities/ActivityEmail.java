/*
 * Collects a feedback message and sends it by email along with a device summary. On start it shows
 * the user id and app version. onEmail builds the subject, an HTML body and a tagged recipient
 * address, then passes them to CommonUtils.sendEmail. A message of ten characters or fewer is
 * refused with a toast and the screen stays open.
 */
package com.selvirex.fun_call.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.utiles.CommonUtils;
import com.selvirex.fun_call.utiles.MyApp;
import com.selvirex.fun_call.utiles.PreferencesManager;

public class ActivityEmail extends Activity {

    private EditText issueText;
    private TextView userIdText, versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);

        bindViews();
        showInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Report the activity start to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Report the activity stop to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    public void onEmail(View view) {

        //Get android & app version info
        String appVersion = "";
        // If the package lookup fails, the version stays empty and the summary reads "_V_".
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The summary joins SDK level, app version, stored country and model with the spaces
        // removed. SDK 23, version 1.2, country US and model "Pixel 3" give
        // Android_23_V1.2_US_Pixel3.
        String debug = "Android_" + Build.VERSION.SDK_INT + "_V" +
                appVersion + "_" +
                PreferencesManager.getInstance(activity()).getUserCountry() + "_" +
                Build.MODEL.replace(" ", "");
        String message = issueText.getText().toString();
        String title = "funCall - sent from: " + PreferencesManager.getInstance(this).getEmail();
        String body = message + "<br><br>" + debug;

        // At least 11 characters are needed: a 10-character message gets the toast and is logged
        // as "short".
        if (message.length() > 10) {
            // The summary goes both into the recipient's plus tag and after two HTML line breaks
            // in the body, and the screen closes once the email is handed off.
            CommonUtils.sendEmail(this, "feedback.desk+" + debug + "@mail.example", title, Html.fromHtml(body), "");
            MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityEmail").setAction("Email").setLabel("click").build());
            finish();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.like_fill_all_text), Toast.LENGTH_LONG).show();
            MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityEmail").setAction("Email").setLabel("short").build());
        }
    }

    private Activity activity() {
        return this;
    }

    private void bindViews() {
        issueText = (EditText) findViewById(R.id.et_issue);
        userIdText = (TextView) findViewById(R.id.tv_email_userid);
        versionText = (TextView) findViewById(R.id.tv_email_version);
    }

    private void showInfo() {
        //set the user id and app version bottom labels
        userIdText.setText(getString(R.string.settings_user_id, PreferencesManager.getInstance(this).getEmail()));
        versionText.setText(getString(R.string.settings_version, CommonUtils.getAppVersionName(this)));
    }
}
