/*
 * Stand-in for ThirdPartyLoginManager, the app's bridge to the Naver, Facebook and Kakao sign-in
 * SDKs. Those SDKs and the sign-in services behind them cannot be had here, so sign-in through
 * them is not rebuilt: each login call only tells the user (a toast) that sign-in through that
 * provider is not available here, and the web page stays where it is.
 */
package kr.braronex.app.no1hsk;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.Toast;

public class ThirdPartyLoginManager {
	private static ThirdPartyLoginManager sInstance;

	private ThirdPartyLoginManager() {
	}

	public static synchronized ThirdPartyLoginManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ThirdPartyLoginManager();
		}
		return sInstance;
	}

	public void loginWithNaver(Activity activity, WebView webView) {
		notAvailable(activity, "Naver");
	}

	public void loginWithFacebook(Activity activity, WebView webView) {
		notAvailable(activity, "Facebook");
	}

	public void loginWithKakao(Activity activity, WebView webView) {
		notAvailable(activity, "Kakao");
	}

	private void notAvailable(Activity activity, String provider) {
		Toast.makeText(activity, provider + " 로그인은 여기서 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
	}
}
