package kr.braronex.app.no1hsk;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The share dialog of a lecture's video list: a close button over a web view. The caller loads
 * the server's share page (sns_layer) into getWebView() and wires getCloseButton().
 */
public class ShareDialog extends Dialog {
	private final Button mCloseButton;
	private final WebView mWebView;

	public ShareDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		mCloseButton = new Button(activity);
		mCloseButton.setText("닫기");
		layout.addView(mCloseButton, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mWebView = new WebView(activity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		layout.addView(mWebView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		setContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public Button getCloseButton() {
		return mCloseButton;
	}

	public WebView getWebView() {
		return mWebView;
	}
}
