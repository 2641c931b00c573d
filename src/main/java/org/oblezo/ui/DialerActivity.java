package org.oblezo.ui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.oblezo.R;
import org.oblezo.iax2.IAX2Service;

/**
 * The main dialer. Currently it just shows the keypad dialpad and a hangup button
 *
 */
public class DialerActivity extends Activity{

	//the wake lock. To turn off the screen while the user is talking
	private PowerManager.WakeLock wakeLock;
	
	/**
	 *Call counter 
	 */
	private int counter;
	
	/**
	 * used to get audio control etc
	 */
	private AudioManager audioManager;
	/**
	 * the status of the call
	 */
	private TextView tv_status;
	
	/**
	 * The timer for the call
	 */
	private TextView tv_call_timer;
	
	public static DialerActivity dialer_context;
	
	/**
	 * The handler to use threading
	 */
	Handler handler=new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);
		
		tv_status=(TextView) findViewById(R.id.tv_status);
		tv_call_timer=(TextView) findViewById(R.id.tv_call_timer);
		
		dialer_context=this;
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Null if the lookup in onResume failed.
		if(wakeLock!=null){
			wakeLock.release();
		}
		
		audioManager.setMode(AudioManager.MODE_NORMAL);
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		audioManager=(AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int PROXIMITY_SCREEN_OFF_WAKE_LOCK;
		try {
			// Read by reflection, so where the field is absent NoSuchFieldException is caught and
			// no wake lock is taken.
			PROXIMITY_SCREEN_OFF_WAKE_LOCK = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);   
			wakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, this.getLocalClassName());  
			wakeLock.acquire(); 

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}  
	}
	
	/**
	 * Back is swallowed, so this screen closes only through hangup.
	 */
	@Override
	public void onBackPressed(){
		//do nothing
	}
	
	public void onSpeaker(View v){

		ToggleButton speaker=(ToggleButton) v;
		final boolean on = speaker.isChecked();

		if(on){
			//it's going to be on
			audioManager.setSpeakerphoneOn(true);
		}
		else{
			//it's going to be off
			audioManager.setSpeakerphoneOn(false);
		}

	}

	public void hangupCall(View view){
		hangup();
	}

	public void onDTMF(View view){

		// Always sends the digit 1.
		IAX2Service.call.sendDtmf('1');
	}
	
	public void setStatus(final String status){
		
		// Callers may be on another thread, and TextView changes must run on the UI thread.
		runOnUiThread(new Runnable(){

			public void run(){
				tv_status.setText(status);
			}
			
		});
		
	}

	/**
	 * Starts the call counter (timer) with the supplied parameter amount
	 * of milliseconds
	 */
	public void startCallTimer(final int milliseconds){
	  
		new Thread(new Runnable(){
			public void run(){
				counter=milliseconds;
				//kick off the runnable to show the first second
				CounterRunnable runnable = new CounterRunnable();
				// The loop posts once per whole second left. For example, 2500 ms posts at 2500
				// and 1500 and stops at -500. Zero or a negative value posts nothing.
				while(counter > 0){
					handler.post(runnable);
					try {
						Thread.sleep(DateUtils.SECOND_IN_MILLIS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					counter-=DateUtils.SECOND_IN_MILLIS;
				}
			}
		}).start();
	
	}
	
	
	public class CounterRunnable implements Runnable{
		public void run(){
			// The integer division truncates, so 2500 ms shows as two seconds.
			tv_call_timer.setText("seconds remaining: "
					+DateUtils.formatElapsedTime(counter/DateUtils.SECOND_IN_MILLIS)
			);
		}
	}

	private void hangup(){
		try {
			// finish still runs after a RemoteException.
			ObleZoActivity.iax2Service.hangup();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		//and move back to the previous screen!
		finish();
	}
}
