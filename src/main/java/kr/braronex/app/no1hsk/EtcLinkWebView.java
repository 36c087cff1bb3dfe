/*
 * A WebView with a plain WebChromeClient that, when built from an Activity, saves that activity's
 * requested orientation and then locks it to portrait.
 */
package kr.braronex.app.no1hsk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class EtcLinkWebView extends WebView {
	int prevOrientation;

	public EtcLinkWebView(Context context) {
		super(context);

		setWebChromeClient(new WebChromeClient());

		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			// Read before the portrait lock overwrites it; it stays 0 when the context is not an
			// Activity.
			prevOrientation = activity.getRequestedOrientation();
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

}
