/*
 * Shows a dialog-style screen filled from a Popup object passed as the "popup" serializable extra,
 * and hands the user's choice back to the caller. onCreate must run bindViews before bindPopup,
 * because bindPopup writes into the views it looks up. Approve and decline both finish with
 * RESULT_OK and differ only in the boolean "popup_action" extra. The back key closes the screen
 * only when the popup is missing or cancelable, and screen start and stop are reported to Google
 * Analytics.
 */
package com.selvirex.fun_call.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.adapters.PermissionAdapter;
import com.selvirex.fun_call.objects.Popup;

public class ActivityPopup extends Activity {

    private Button approveButton;
    private Button declineButton;
    private TextView messageView;
    private TextView titleView;
    private ListView permissionsList;
    private Popup popup;
    private PermissionAdapter permissionAdapter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_popup);
		bindViews();
		bindPopup();
	}
	
	private void bindPopup() {
		Bundle extras = getIntent().getExtras();
		popup = (Popup) extras.getSerializable("popup");
		// If no popup arrives, every view keeps its layout contents.
		if(popup!=null){

            // An adapter is set only when there is at least one permission, so a null or empty
            // list leaves the ListView without one.
            if(popup.permissions !=null&&popup.permissions.size()>0) {
                permissionAdapter = new PermissionAdapter(getHostActivity(), R.layout.row_permission_listview, popup.permissions);
                permissionsList.setAdapter(permissionAdapter);
            }


			messageView.setText(popup.messageText);
            titleView.setText(popup.titleText);
			approveButton.setText(popup.approveButtonText);
            // A null decline text means a one-button popup, and GONE also frees the button's space
            // in the layout.
            if(popup.declineButtonText==null) {
				declineButton .setVisibility(View.GONE);
            }else{
				declineButton .setVisibility(View.VISIBLE);
                declineButton.setText(popup.declineButtonText);
            }
			
			// Linkify scans the text already set, so it has to run after setText, or no links
			// would be created.
			Linkify.addLinks(messageView, Linkify.ALL);
			
		}
	}

	private void bindViews() {
		messageView = (TextView) findViewById(R.id.tv_popup_massage);
        titleView = (TextView) findViewById(R.id.tv_popup_title);
		approveButton = (Button) findViewById(R.id.bt_popup_approve);
		declineButton = (Button) findViewById(R.id.bt_popup_decline);
        permissionsList = (ListView) findViewById(R.id.lv_popup_permissions);

		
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
	
	/**
	 * Callers read "popup_action" to tell the two buttons apart, since both report RESULT_OK: true
	 * here and false in onDecline.
	 */
	public void onApprove(View view)
	{
		Intent intent = new Intent();
		intent.putExtra("popup_action", true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public void onDecline(View view)
	{
		Intent intent = new Intent();
		intent.putExtra("popup_action", false);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	//disable back button when cancelable=false
	@Override
	public void onBackPressed() {
		// A null popup allows back so the screen can always be left, while cancelable=false
		// swallows the key.
		if(popup==null||popup.cancelable)
		super.onBackPressed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
	    // Both branches return false, so no touch, whether outside the window or not, is consumed
	    // here.
	    if(event.getAction()== MotionEvent.ACTION_OUTSIDE){    
	        return false;
	    }
	    return false;
	}
	
	private Activity getHostActivity() {
		return this;
	}
}
