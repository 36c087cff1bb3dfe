package kr.braronex.app.no1hsk;

import android.content.Context;
import android.content.Intent;

/**
 * Common GCM constants and helpers.
 */
public final class GCMCommonUtilities {
	// give your server registration url here
	static final String SERVER_URL = "https://www.lecture-site.example/app/ajax_app.php";

	// Create a tag for notification for debugging
	static final String TAG = "HskApp GCM";

	// Create a broadcast action string
	public static final String DISPLAY_MESSAGE_ACTION = "kr.braronex.app.no1hsk.DISPLAY_MESSAGE";

	// Put your project number in here
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	// Intent extra key for the message
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		// Receivers must register for DISPLAY_MESSAGE_ACTION and read the text under the
		// EXTRA_MESSAGE key.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
