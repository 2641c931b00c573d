/*
 * Shows a rating prompt and reports the user's choice to the activity that opened it. Approve and
 * decline each finish with RESULT_OK and a boolean popup_action extra, true and false
 * respectively. Later finishes without setting a result, and each choice is logged as an analytics
 * event.
 */
package com.selvirex.fun_call.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.utiles.MyApp;

public class ActivityLikePopup extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_like_popup);

        bindViews();
        bindListeners();
    }

    private void bindListeners() {
    }

    private void bindViews() {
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

    /**
     * The caller tells approve from decline only through the popup_action extra, since both return
     * RESULT_OK.
     */
    public void onApprove(View view) {
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityLikePopup").setAction("like").setLabel("click").build());
        Intent data = new Intent();
        data.putExtra("popup_action", true);
        setResult(RESULT_OK, data);
        finish();
    }

    public void onDecline(View view) {
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityLikePopup").setAction("unlike").setLabel("click").build());
        Intent data = new Intent();
        data.putExtra("popup_action", false);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * No setResult here, so the caller receives the default RESULT_CANCELED with no data, the same
     * as for the back key.
     */
    public void onLater(View view) {
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityLikePopup").setAction("later").setLabel("click").build());
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning false without calling the base method skips Activity's own touch handling, such as
     * closing a floating window on a touch outside it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
