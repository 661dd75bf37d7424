/*
 * Push service that the GCM library drives with the sender id. When the device is registered, it
 * shows a status message and hands the new id to ServerUtilities, together with the user and email
 * from Home's static fields. When a message arrives, it shows the text and posts a notification
 * that reopens the app at Splash. The Home fields are read at callback time, so they must already
 * hold the logged-in user.
 */
package it.velbenor.at.songsmash;

import static it.velbenor.at.songsmash.CommonUtilities.SENDER_ID;
import static it.velbenor.at.songsmash.CommonUtilities.displayMessage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(SENDER_ID);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		displayMessage(context, getString(R.string.gcm_registered));
		ServerUtilities.register(context, Home.user, Home.email, registrationId);
	}

	/**
	 * Method called on receiving a new message
	 **/
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		displayMessage(context, message);
		generateNotification(context, message);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message) {
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel must exist before notify on Android 8 and later; creating it again with the
		// same id only updates the existing one.
		notificationManager.createNotificationChannel(new NotificationChannel(CommonUtilities.TAG,
				context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

		Intent notificationIntent = new Intent(context, Splash.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 and no update flag, so every notification from here opens the same Splash
		// intent.
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new Notification.Builder(context, CommonUtilities.TAG)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(intent)
				.setAutoCancel(true)
				.build();
		// Fixed id 0 makes each new message replace the previous notification instead of adding
		// another.
		notificationManager.notify(0, notification);
	}
}
