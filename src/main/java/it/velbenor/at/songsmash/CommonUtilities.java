package it.velbenor.at.songsmash;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class providing methods and constants common to other classes in the
 * app.
 */
public final class CommonUtilities {


    /**
    * URL of the GCM registration server.
    */
	static final String SERVER_URL = "http://gcm-server.example/gcm_server_php/register.php";

    /**
    * Google API project Id registered to use GCM.
     */
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";	

	  /**
	 * Tag used on log messages.
	 */
	static final String TAG = "SongSmash GCM";

    /**
     * Intent used to display a message in the screen.
     */
	static final String DISPLAY_MESSAGE_ACTION =
			"it.velbenor.at.songsmash";

    /**
     * Intent's extra that contains the message to be displayed.
     */
	static final String EXTRA_MESSAGE = "SongSmash";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
