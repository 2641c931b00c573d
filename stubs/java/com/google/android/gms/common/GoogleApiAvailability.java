// Stand-in for Google Play services' availability check (GoogleApiAvailability). Play services are
// taken as present here, so every check answers ConnectionResult.SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** Result code of the availability check: ConnectionResult.SUCCESS, available. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Whether the user could resolve the given error code: none of this stand-in's codes. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** A dialog telling the user about the error code. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services unavailable (" + errorCode + ")").create();
    }
}
