/*
 * Shows a modal message dialog whose single button, labelled with the platform OK string, just
 * closes it.
 */
package kr.braronex.app.no1hsk.libs;

import android.app.AlertDialog;
import android.content.Context;

public class AlertUtil {

	public static void alertWithPositiveButton(Context ctx, String message) {
		new AlertDialog.Builder(ctx).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

}
