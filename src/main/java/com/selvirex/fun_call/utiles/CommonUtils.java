package com.selvirex.fun_call.utiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.selvirex.fun_call.R;
import com.selvirex.fun_call.activities.ActivityPopup;
import com.selvirex.fun_call.objects.CallingContact;
import com.selvirex.fun_call.objects.Popup;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public class CommonUtils {

    /** The one progress dialog on screen, if any. */
    private static ProgressDialog progressDialog;

    /** Shows a progress dialog with the message, replacing any shown before. */
    public static void showProgressDialog(Context context, String message, boolean cancelable) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    /** Closes the progress dialog; may be called from any thread, and when none is shown. */
    public static void dismissProgressDialog() {
        ProgressDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                // its window is already gone
                e.printStackTrace();
            }
        }
    }

    /**
     * The contact whose number matches phone. The phone field is always the number asked for;
     * name and image stay null when no contact matches.
     */
    public static CallingContact getContactByPhone(Context context, String phone) {
        CallingContact contact = new CallingContact();
        contact.phone = phone;
        if (TextUtils.isEmpty(phone)) {
            return contact;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contact.name = cursor.getString(0);
                    String photo = cursor.getString(1);
                    if (photo != null) {
                        contact.image = Uri.parse(photo);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return contact;
    }

    /** Colours the drawable with color, keeping its shape. */
    public static void tintDrawable(Drawable drawable, int color) {
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** The SIM's country as two lower-case letters, or "" when unknown. */
    public static String getSimCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        return iso == null ? "" : iso.toLowerCase(Locale.US);
    }

    /** Shows message in ActivityPopup with a single OK button. */
    public static void startPopup(Activity activity, String message) {
        Popup popup = new Popup();
        popup.titleText = activity.getString(R.string.app_name);
        popup.messageText = message;
        popup.approveButtonText = activity.getString(R.string.ok);
        popup.cancelable = true;
        Intent intent = new Intent(activity, ActivityPopup.class);
        intent.putExtra("popup", popup);
        activity.startActivity(intent);
    }

    /** Shows the page at url in a dialog titled title. */
    public static void showWebDialog(Activity activity, String title, String url) {
        WebView webView = new WebView(activity);
        webView.loadUrl(url);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(webView)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Opens url in the browser. */
    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Opens the fragment class fragmentName in ActivityFragmentHolder; action is its "fragment_action". */
    public static void openFragment(Activity activity, String fragmentName, String title, String action) {
        Intent intent = new Intent(activity, ActivityFragmentHolder.class);
        intent.putExtra("fragment", fragmentName);
        intent.putExtra("fragment_title", title);
        intent.putExtra("fragment_action", action);
        activity.startActivity(intent);
    }

    /** The app's version name from its manifest, or "" if it cannot be read. */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A server date ("yyyy-MM-dd HH:mm:ss") in the user's format; other text is returned as it is. */
    public static String formatDate(String date) {
        try {
            SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(server.parse(date));
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    /** The file name.extension in the public Downloads folder. */
    public static File getDownloadFile(String name, String extension) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(folder, name + "." + extension);
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** True for a non-empty string of digits only. */
    public static boolean isNumeric(String text) {
        return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text);
    }

    /** Lets the user send a mail to "to"; attachment is a file path, or "" for none. */
    public static void sendEmail(Activity activity, String to, String subject, CharSequence body, String attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!TextUtils.isEmpty(attachment)) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachment)));
        }
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
