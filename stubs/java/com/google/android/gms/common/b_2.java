// Stand-in for Google Play services' availability check (GoogleApiAvailability), under the name its
// callers use. Play services are taken as present here, so every check answers available (0).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class b_2 {

    private static final b_2 instance = new b_2();

    public static b_2 a() {
        return instance;
    }

    /** Result code of the availability check: 0, available. */
    public int a(Context context) {
        return 0;
    }

    /** Whether the user could resolve the given error code: none of this stand-in's codes. */
    public boolean a(int errorCode) {
        return false;
    }

    /** A dialog telling the user about the error code. */
    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services unavailable (" + errorCode + ")").create();
    }
}
