/*
 * Binds to the IAX2 service when the menu is created and keeps the service's AIDL proxy in a
 * static field that the dialer screen also reads to hang up. The field is set when the connection
 * arrives and cleared on disconnect or destroy, so readers must check for null.
 */
package org.oblezo.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;

import org.oblezo.R;
import org.oblezo.iax2.IAX2ServiceAPI;

/**
 * the main menu from which the user can make a call
 *
 */
public class ObleZoActivity extends Activity implements ServiceConnection {
	
	
	/**
	 * Stays null until onServiceConnected runs, because binding completes asynchronously after
	 * onCreate.
	 */
	public static IAX2ServiceAPI iax2Service=null;
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
		Intent iax2=new Intent().setClassName("org.oblezo", "org.oblezo.iax2.IAX2Service");
		bindService(iax2, this, BIND_AUTO_CREATE);

    }

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Unbinds the binding made in onCreate, whether or not it has connected.
		unbindService(this);
		iax2Service=null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		iax2Service=IAX2ServiceAPI.Stub.asInterface(service);
		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		iax2Service=null;
		
	}
	
	public void dialNumber(View v){
		EditText number=(EditText) findViewById(R.id.dialer_number);
		String phoneNumber=number.getText().toString();
		
		// A tap before the binding connects is ignored without feedback.
		if(iax2Service==null){
			return;
		}
		try {
			iax2Service.dial(phoneNumber);
			// The dialer screen opens only if dial returned without a RemoteException.
			Intent calling=new Intent(this, DialerActivity.class);
            startActivity(calling);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
}
