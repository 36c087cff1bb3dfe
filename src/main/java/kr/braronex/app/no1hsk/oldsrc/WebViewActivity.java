package kr.braronex.app.no1hsk.oldsrc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given as the data of its ACTION_VIEW intent. While it lives its WebView is held in
 * mWebView, where SMSReceiver hands the page the code of a confirmation SMS.
 */
public class WebViewActivity extends BaseActivity {

	public static WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWebView = new WebView(this);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		setContentView(mWebView);

		mWebView.loadUrl(getIntent().getDataString());
	}

	@Override
	protected void onDestroy() {
		mWebView = null;
		super.onDestroy();
	}
}
