/*
 * Shows the text of the "push" string extra and offers two exits, both of which close this screen.
 * onPushOpen starts ActivityMain with action "push", while onClose only finishes.
 */
package com.selvirex.fun_call.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvirex.fun_call.R;

public class ActivityPush extends Activity {

    private TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_push);
        bindViews();
		showMessage();
	}
	
	
	public void onPushOpen(View view)
	{
		Intent intent=new Intent(ActivityPush.this,ActivityMain.class);
		intent.setAction("push");
		// Copies every extra of this intent, including "push", so ActivityMain receives the same
		// payload.
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}
	
	public void onClose(View view)
	{	
		finish();
	}
	
	private void showMessage() {
		String push =getIntent().getStringExtra("push");
        messageView.setText(push);
	}

    private void bindViews() {
        messageView = (TextView) findViewById(R.id.tv_push_message);
    }
}
