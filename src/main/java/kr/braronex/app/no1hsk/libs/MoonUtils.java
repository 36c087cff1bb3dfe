package kr.braronex.app.no1hsk.libs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MoonUtils {

	/**
	 * Opens this app's page in the store. NEW_TASK because callers hand in the application
	 * context.
	 */
	public static void goToMarket(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
