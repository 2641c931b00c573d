/*
 * Handles push messages on a worker thread: onHandleIntent reads the message type, ignores send
 * errors and deletions, and for ordinary messages reads the "message" extra and passes it to
 * showNotification when the notification preference allows. showNotification stores the text in
 * the shared static lastMessage, posts a notification that opens ActivityMain, then sends a
 * "get_caller_info" broadcast. After the branches, the wakeful intent is released through
 * GcmBroadcastReceiver.
 */
package com.selvirex.fun_call.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.activities.ActivityMain;
import com.selvirex.fun_call.utiles.PreferencesManager;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("GcmIntentService");
	}

	/**
	 * Set by showNotification to the text of the latest message shown; it is static, so every
	 * reader in the process sees the same value.
	 */
	public static String lastMessage;

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// A bundle with no extras has nothing to show, so control goes straight to releasing the
		// wakeful intent.
		if (!extras.isEmpty()) { 
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// send errors are ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// deleted messages are ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				final String message = intent.getExtras().getString("message");
				// The notification is posted only when isNotificationEnabled, called with true,
				// returns true.
				if (PreferencesManager.getInstance(this).isNotificationEnabled(true)) {
					showNotification(GcmIntentService.this,message);
				}
	        }
		}
		// Releases the wake lock held for this intent; it runs after every branch, including the
		// ignored message types.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	private static void showNotification(Context context,String content) {
		lastMessage = content;
		String contentTitle = context.getString(R.string.app_name);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.p_icon).setContentTitle(contentTitle).setContentText(content).setAutoCancel(true)
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(content)).setDefaults(Notification.DEFAULT_ALL);
		// Maximum priority is set only on API 16 and later, where setPriority is available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority(Notification.PRIORITY_MAX);
		Intent notificationIntent = new Intent(context, ActivityMain.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and flags 0 mean every notification uses the same PendingIntent slot for
		// ActivityMain.
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		builder.setContentIntent(intent);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// The notification id is fixed at 0, so each new message replaces the previous one
			// instead of stacking.
			notificationManager.notify(0, builder.build());
		} catch(Exception e) {
			e.printStackTrace();
		}
		// lets the app refresh the caller info after a push message
		Intent intentBroadCast = new Intent();
		intentBroadCast.setAction("get_caller_info");
		context.sendBroadcast(intentBroadCast);

	}
}
