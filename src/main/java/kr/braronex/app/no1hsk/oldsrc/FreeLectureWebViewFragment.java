package kr.braronex.app.no1hsk.oldsrc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonUrl;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.libs.MyJsonHttpResponseHandler;
import kr.braronex.app.no1hsk.network.SMSReceiver;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * A fragment that shares its WebView and saved-state fields with the base class; pref must be set
 * in onCreate before onCreateView reads the token.
 */
public class FreeLectureWebViewFragment extends WebViewContainedFragment {
	private final String TAG = "WebViewActivity";
	/**
	 * Static, so its value is shared by every instance of this fragment. After login, null means
	 * load the return URL with the token, a non-empty value is loaded once and then set to "", and
	 * "" closes the fragment.
	 */
	static String strHandledUrl;
	/**
	 * Start URL with the token query already appended; onResume loads it whenever there is no
	 * saved WebView state to restore.
	 */
	String strUrl;

	boolean isLogin = false;

	WebBackForwardList mWebhistory;
	/**
	 * Set false when a navigation or page load starts and true when a page finishes; the
	 * cancel/refresh button reads it to choose stop or reload.
	 */
	boolean loadingFinished;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Created here, before onCreateView, because the view setup reads the user token from it.
		pref = new KPsSharedPreferences(getActivity().getApplicationContext());
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_webview, container, false);

		// 프레그먼트내에서 URL Load 후 처리할 URL 설정
		strUrl = null;
		// Arguments may be missing or lack "uri"; both cases fall back to the default lecture page
		// below.
		Bundle arg = getArguments();
		if (arg != null) {
			strUrl = arg.getString("uri");
		}
		
		if (strUrl == null) {
			strUrl = "http://www.lecture-site.example/app_moon/index.php?from_idx=lectureFree&tab_name=lectureFree&isFirst=false";
		}
		
		// The token is kept URL-encoded in preferences. It is decoded here because Uri.Builder
		// encodes query values again: a stored "a%2Bb" becomes "a+b" and is then written as
		// "token_user=a%2Bb". If decoding fails the raw value is used.
		String UserToken = pref.get("userToken", "");
		String decodeToken = "";
		
		if (!UserToken.isEmpty()) {
			try {
				decodeToken = URLDecoder.decode(UserToken, "UTF-8");
			} catch (Exception e) {
				decodeToken = UserToken;
			}
		}
		
		// appendQueryParameter adds the parameter even when it is empty, so a logged-out user
		// still gets "token_user=" on the URL; it does not replace a token_user already in the
		// argument URL.
		Uri.Builder uriBuilder = Uri.parse(strUrl).buildUpon();
		uriBuilder.appendQueryParameter("token_user", decodeToken);
		strUrl = uriBuilder.build().toString();

		rlProgress = (RelativeLayout) v.findViewById(R.id.rlProgress);
		// A clickable overlay takes the touches, so the page behind it cannot be tapped while the
		// overlay is visible during a load.
		rlProgress.setClickable(true);
		
		rlNavigation = (RelativeLayout) v.findViewById(R.id.rlNavigation);
		ibWebViewGoBack = (ImageButton) v.findViewById(R.id.ibWebViewGoBack);
		ibWebViewGoForward = (ImageButton) v.findViewById(R.id.ibWebViewGoForward);
		ibWebViewCancelOrRefresh = (ImageButton) v.findViewById(R.id.ibWebViewCancelOrRefresh);
		// All three buttons share one listener, which switches on the view id.
		ibWebViewGoBack.setOnClickListener(mContactClickListener);
		ibWebViewGoForward.setOnClickListener(mContactClickListener);
		ibWebViewCancelOrRefresh.setOnClickListener(mContactClickListener);
		
		mWebView = (WebView) v.findViewById(R.id.mWebView);

		// 웹뷰 설정
		mWebView.setWebViewClient(new CustomWebViewClient());
		// JavaScript alerts and confirms are shown as native dialogs by this client; the WebView
		// client below takes every URL change.
		mWebView.setWebChromeClient(new CustomCromeClient());
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Pages reach AndroidBridge through the JavaScript name "HybridApp".
		mWebView.addJavascriptInterface(new AndroidBridge(v.getContext()),
				"HybridApp");

		// Rotation is changed only when the host is MainActivity; other hosts are left alone.
		if (getActivity().getClass().equals(MainActivity.class)) {
			((MainActivity) getActivity()).setScreenRotation(false);
		}

		return v;
	}

	/**
	 * Asks the member API who owns the stored token and, on "success", writes the login into
	 * preferences, tells MainActivity, and loads a page picked from returnUrl and strHandledUrl.
	 * Any "logout" reply, whatever its reason, runs a logout that closes the fragment.
	 */
	public void GetUserInfomation(final String returnUrl) {
		// The default here is "String", not "", so with no stored token the API gets the literal
		// text "String" as token_user.
		String UserToken = pref.get("userToken", "String");
		String encodeToken = "";
		try {
			encodeToken = URLEncoder.encode(UserToken, "UTF-8");
		} catch (Exception e) {

		}
		String api = String
				.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=mem_info&token_user=%s",
						encodeToken);

		MyAsyncHttpClient client = new MyAsyncHttpClient();
		client.get(api, new MyJsonHttpResponseHandler(getActivity()
				.getApplicationContext()) {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				try {
					// getString throws when "mem_result" is absent; the catch at the end swallows
					// it and nothing changes. Results other than "success" and "logout" are
					// ignored.
					String memResult = response.getString("mem_result");
					String memResultReason;
					Boolean lifeTime = false;

					switch (memResult) {

					case "success":
						String token_uesr = response.optString("token_uesr", "");
						String token_expire = response.optString("token_expire","");
						String userID = response.optString("moonID", "");
						String userPW = response.optString("moonPW", "");

						String userName = response.optString("name", "");
						// The name comes URL-encoded from the API and is stored decoded.
						String decodeName = URLDecoder.decode(userName, "UTF-8");

						String autoLifeTime = response.optString("isLifeTime","");
						// Only the exact value "Y" turns on the lifetime login; any other value,
						// or none, leaves it off.
						if (autoLifeTime.equals("Y")) {
							lifeTime = true;
						} else {
							lifeTime = false;
						}

						String repeat = response.optString("repeat", "");
						String mem_result = response.optString("mem_result","logout");
						String mem_result_reason = response.optString("mem_result_reason", "");

						pref.login(userID, true, userPW, true, decodeName,
								lifeTime);
						Toast.makeText(getActivity().getApplicationContext(),
								"로그인 되었습니다.", Toast.LENGTH_SHORT).show();
						((MainActivity) getActivity()).setUserLogin();

						if (returnUrl
								.equals("http://www.lecture-site.example/app_moon/index.php")
								|| returnUrl.isEmpty()) {
							if (strHandledUrl == null) {
								isLogin = true;
								String UserToken = pref.get("userToken", "");
								String decodeToken = "";
								if (!UserToken.isEmpty()) {
									try {
										decodeToken = URLDecoder.decode(
												UserToken, "UTF-8");
									} catch (Exception e) {
										decodeToken = UserToken;
									}
								}

								String reTurnURL = returnUrl;
								Uri.Builder uriBuilder = Uri.parse(reTurnURL)
										.buildUpon();
								uriBuilder.appendQueryParameter("token_user",
										decodeToken);
								reTurnURL = uriBuilder.build().toString();

								mWebView.loadUrl(reTurnURL);
							} else if (!strHandledUrl.isEmpty()) {
								// The pending URL is loaded once and then emptied, so a later
								// login with the same return URL closes the fragment instead of
								// loading it again.
								isLogin = true;
								mWebView.loadUrl(strHandledUrl);
								strHandledUrl = "";
							} else {
								finishFragment();
							}
						} else {
							if (!returnUrl.isEmpty()) {
								isLogin = true;
								mWebView.loadUrl(returnUrl);
							}
						}
						break;

					case "logout":
						memResultReason = response.optString("mem_result_reason","");

						// The three named reasons and every other reason all fall through to the
						// same logout without cancel.
						switch (memResultReason) {
						case "token_user_empty": // token_user empty or not found
						case "token_not_found": // token_user empty or not found
						case "token_expire": // token_user expired
						default: {
							// false sends mode "logout" rather than "appcode_deny".
							processCancelLogOut(false);
						}
							break;
						}
						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable e) {
				// Failures only run the base handler; no login state or page changes here.
				super.onFailure(statusCode, headers, responseString, e);
			};

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, e, errorResponse);
			}

		});
	}

	/**
	 * Sends either an app-code denial (isCancel true) or a plain logout to the member API. Only on
	 * success are the token and login cleared and the fragment closed; on failure the stored token
	 * stays in place.
	 */
	public void processCancelLogOut(boolean isCancel) {

		String UserToken = pref.get("userToken", "");
		String encodeToken = "";
		try {
			encodeToken = URLEncoder.encode(UserToken, "UTF-8");
		} catch (Exception e) {

		}

		String logOutApi = "";
		if (isCancel) {
			logOutApi = String
					.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=%s&token_user=%s",
							"appcode_deny", encodeToken);
		} else {
			logOutApi = String
					.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=%s&token_user=%s",
							"logout", encodeToken);
		}

		MyAsyncHttpClient client = new MyAsyncHttpClient();
		client.get(logOutApi, new MyJsonHttpResponseHandler(getActivity()
				.getApplicationContext()) {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// The token is blanked before pref.logout so nothing later reads the old token
				// after logout.
				pref.put("userToken", "");
				pref.logout();

				finishFragment();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable e) {
				super.onFailure(statusCode, headers, responseString, e);
			};

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, e, errorResponse);
			}

		});
	};

	/**
	 * A two-button dialog; either listener may be null, in which case that button just dismisses
	 * it.
	 */
	public void showAlert(String message, String positiveButton,
			DialogInterface.OnClickListener positiveListener,
			String negativeButton,
			DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setMessage(message);
		alert.setPositiveButton(positiveButton, positiveListener);
		alert.setNegativeButton(negativeButton, negativeListener);
		alert.show();
	}

	/**
	 * Reports installation by whether the package manager can find package info;
	 * NameNotFoundException gives false.
	 */
	public static boolean isPackageInstalled(Context ctx, String pkgName) {
		try {
			ctx.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A reset request wins over saved state, so a reset always reloads the start URL from
		// scratch.
		if (mRequestResetWebView || mWebViewBundle == null) {
			mWebView.loadUrl(strUrl);
		} else {
			restoreWebViewState();
		}
		updateNavigation();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so the next onResume can restore the same page and history.
		saveWebViewState();
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, while getActivity() still returns the host.
		removeSMSReceiver();
		if (mWebView != null && mWebView.canGoBackOrForward(0)) { // none if the tab was never shown, as on MainActivity's first start
			mWebView.clearHistory();
		}
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// A progress below 100 means a page is still loading, so it is stopped before the view
		// goes away.
		if (mWebView.getProgress() < 100) {
			mWebView.stopLoading();
		}
		super.onDestroyView();
	}

	/**
	 * Null means no receiver is registered; setSMSReceiver and removeSMSReceiver keep it that way.
	 */
	BroadcastReceiver mSMSReceiver = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {

		// Request code 1 with RESULT_OK reloads the pending URL with the user ID appended as
		// "moonID"; any other result steps back one page if there is history.
		case 1: {
			if (resultCode == Activity.RESULT_OK) {

				// The rebuilt URL is stored back, so strHandledUrl keeps the moonID parameter for
				// later use.
				Uri.Builder uriBuilder = Uri.parse(strHandledUrl).buildUpon();
				uriBuilder.appendQueryParameter("moonID",
						UserInformation.getUserID());
				strHandledUrl = uriBuilder.build().toString();

				mWebView.loadUrl(strHandledUrl);
			} else {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		}
			break;
		}

	};

	/**
	 * Handles VIEW intents sent back to the app. The data URI is checked by prefix in order:
	 * "no1hskisp" calls a page script chosen by the "result" parameter, "no1hskpaypin" calls
	 * doPostProcess, two prefixes do nothing, and any other URI is loaded as a page.
	 */
	protected void onNewIntent(Intent intent) {
		MLOG.d(TAG, "onNewIntent!!");
		if (intent != null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri uri = intent.getData();
				MLOG.d(TAG, uri.toString());
				if (String.valueOf(uri).startsWith("no1hskisp")) {
					String result = uri.getQueryParameter("result");
					if ("success".equals(result)) {
						mWebView.loadUrl("javascript:doPostProcess();");
					} else if ("cancel".equals(result)) {
						mWebView.loadUrl("javascript:doCancelProcess();");
					} else {
						mWebView.loadUrl("javascript:doNoteProcess();");
					}
				} else if (String.valueOf(uri).startsWith("no1hsktransfer")) {
					// 처리 없음
				} else if (String.valueOf(uri).startsWith("no1hskpaypin")) {
					mWebView.loadUrl("javascript:doPostProcess();");
				} else if (String.valueOf(uri).startsWith("no1hskpaynow")) {
					// 처리 없음
				} else {
					// Any URI that matches no app prefix is loaded straight into the WebView.
					mWebView.loadUrl(uri.toString());
				}
			}
		}
	}

	/**
	 * Registers at most once; a second call while one is registered does nothing.
	 */
	private void setSMSReceiver() {
		if (mSMSReceiver == null) {
			mSMSReceiver = new SMSReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
			// Listens for the SMS_RECEIVED broadcast action on the host activity, which must stay
			// alive until removeSMSReceiver runs.
			getActivity().registerReceiver(mSMSReceiver, intentFilter);
		}
	}

	private void removeSMSReceiver() {
		if (mSMSReceiver != null) {
			getActivity().unregisterReceiver(mSMSReceiver);
			mSMSReceiver = null;
		}
	}

	/**
	 * Reads the cookies set for the site domain and returns false as soon as one starts with
	 * cookieName; returns true when no cookie matches or none exist.
	 */
	public boolean checkCookie(String cookieName) {
		String cookies = CookieManager.getInstance().getCookie(
				".lecture-site.example");
		if (cookies != null) {
			// The cookie string is split on "; ", the separator CookieManager uses between
			// name=value pairs.
			String[] splitcookies = cookies.split("; ");
			for (String cookie : splitcookies) {
				// A prefix match, so the name "sid" also matches a cookie called "sid2".
				if (cookie.startsWith(cookieName)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Hides the whole bar when there is no history either way, otherwise shows it with enabled or
	 * disabled icons for each direction.
	 */
	public void updateNavigation() {
		if (!mWebView.canGoBack() && !mWebView.canGoForward()) {
			rlNavigation.setVisibility(View.GONE);
		} else {
			rlNavigation.setVisibility(View.VISIBLE);
			
			// Only the icon changes; the buttons stay clickable and the listener checks canGoBack
			// and canGoForward itself.
			if (mWebView.canGoBack()) {
				ibWebViewGoBack.setImageResource(R.drawable.bt_webview_back);
			} else {
				ibWebViewGoBack.setImageResource(R.drawable.bt_webview_back_dis);
			}

			if (mWebView.canGoForward()) {
				ibWebViewGoForward.setImageResource(R.drawable.bt_webview_forward);
			} else {
				ibWebViewGoForward.setImageResource(R.drawable.bt_webview_forward_dis);
			}
		}
	}

	/**
	 * Methods here run when page script calls them on "HybridApp", on a WebView background thread
	 * rather than the UI thread.
	 */
	class AndroidBridge {
		Context ctx;

		AndroidBridge(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Does nothing when called; calls from the page return without effect.
		 */
		@JavascriptInterface
		public void startSMSReceive() {
		}

		@JavascriptInterface
		public void moonGoHome() {
		}

		/**
		 * Gives the page the app version so it can adjust to it.
		 */
		@JavascriptInterface
		public int getApplicationVersionCode() {
			return KPsUtils.getApplicationVersionCode(ctx);
		}

		@JavascriptInterface
		public String getApplicationVersionName() {
			return KPsUtils.getApplicationVersionName(ctx);
		}
	}

	KPsSharedPreferences pref = null;
	
	/**
	 * Shows page alert and confirm dialogs natively; returning true tells the WebView the dialog
	 * is handled here, and the page script waits until result.confirm or result.cancel is called.
	 */
	private class CustomCromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Not cancelable, so the only way out is OK, which always confirms and releases the
			// waiting script.
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();

			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// OK confirms and Cancel cancels, which the page sees as true and false from
			// confirm().
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							}).create().show();

			return true;
		}

	}

	/**
	 * Decides for each navigation whether the WebView loads it, the app rewrites it, or another
	 * app handles it, and drives the progress overlay and navigation bar from page events.
	 */
	private class CustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {

			// A new navigation counts as still loading, so the cancel/refresh button stops rather
			// than reloads.
			loadingFinished = false;
			MLOG.i("shouldOverrideUrlLoading", url);

			boolean retval = true;

			// .apk links start a background download and the base class decides whether the
			// WebView loads it too.
			if (url.endsWith(".apk")) {
				downloadFile(url);
				retval = super.shouldOverrideUrlLoading(view, url);
			} else if (url.endsWith(".mp4")) {
				view.stopLoading();
				retval = super.shouldOverrideUrlLoading(view, url);
			} else if (url.startsWith("http:") || url.startsWith("https:")) {
				// 웹 페이지 이동 시 학교 사이트(*.example) 페이지에만 사용자 토큰을 붙여서 로드
				String UserToken = pref.get("userToken", "");
				// The stored token is decoded before Uri.Builder encodes it again, the same way as
				// the start URL.
				String decodeToken = "";
				if (!UserToken.isEmpty()) {
					try {
						decodeToken = URLDecoder.decode(UserToken, "UTF-8");
					} catch (Exception e) {
						decodeToken = UserToken;
					}
				}

				// Only pages that MoonUrl.isSchoolPage accepts get the token; other sites are
				// reloaded unchanged.
				Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
				if (MoonUrl.isSchoolPage(url))
					uriBuilder.appendQueryParameter("token_user", decodeToken);
				// Loading the rewritten URL and returning true stops the original URL, so the
				// WebView never loads a site page without the token.
				view.loadUrl(uriBuilder.build().toString());
				retval = true;
			} else if (url.startsWith("moonchina://")) {
				String host = Uri.parse(url).getHost();

				switch (host) {
				case "LoginSuccess": {
					// The token is the query value, decoded once more below; if decoding fails the
					// token stays "".
					String UserToken = Uri.parse(url).getQueryParameter(
							"token_user");
					final String ReturnUrl = Uri.parse(url).getQueryParameter("URL");
					String decodeToken = "";
					try {
						decodeToken = URLDecoder.decode(UserToken, "UTF-8");

					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// The first character of the decoded token sets auto-login: "0..." turns it
					// off, "1..." turns it on, anything else leaves the current setting.
					if (decodeToken.startsWith("0")) {
						pref.put("isAutoLogin", false);
					} else if (decodeToken.startsWith("1")) {
						pref.put("isAutoLogin", true);
					}

					// Stored before the device check so GetUserInfomation and the registration
					// call can read it.
					pref.put("userToken", decodeToken);

					try {
						// The value from the URL is encoded again to go into the API query string.
						decodeToken = URLEncoder.encode(UserToken, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					// The device ID is sent as app_code so the server can tie the account to this
					// device.
					final String uuid = KPsUtils.getDeviceID(getActivity()
							.getApplicationContext());

					// reg_id and email are always sent empty; ver and device are fixed.
					String deviceCheckAPI = String
							.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=%s&app_code=%s&token_user=%s&ver=3&device=android&reg_id=%s&email=%s",
									"login", uuid, decodeToken, "", "");

					MyAsyncHttpClient client = new MyAsyncHttpClient();
					client.get(deviceCheckAPI, new MyJsonHttpResponseHandler(
							getActivity().getApplicationContext()) {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);

							try {
								String result = response.optString(
										"return_appcode", "");
								// "not_exist" asks the user to register this device, "success"
								// goes on to the member-info lookup, "other_appcode" refuses the
								// login and logs out. Any other value does nothing, and the user
								// stays on the current page.
								switch (result) {
								case "not_exist":// not exist app_code
								{
									// The dialog warns that logging in here blocks login on other
									// devices; OK registers the device, Cancel denies it.
									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setTitle("기기 미등록");

									builder.setPositiveButton(
											android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Reads the token just stored above, with "String"
													// as the default if it is missing.
													String UserToken = pref.get(
															"userToken",
															"String");
													String encodeToken = "";
													try {
														encodeToken = URLEncoder
																.encode(UserToken,
																		"UTF-8");
													} catch (Exception e) {

													}

													// Same query as the login check, but mode
													// "appcode_insert" asks the server to register this
													// device.
													String RegisterDiviceAPI = String
															.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=%s&app_code=%s&token_user=%s&ver=3&device=android&reg_id=%s&email=%s",
																	"appcode_insert",
																	uuid,
																	encodeToken, "", "");

													MyAsyncHttpClient client = new MyAsyncHttpClient();
													client.get(
															RegisterDiviceAPI,
															new MyJsonHttpResponseHandler(
																	getActivity()
																			.getApplicationContext()) {

																@Override
																public void onSuccess(
																		int statusCode,
																		Header[] headers,
																		JSONObject response) {
																	try {
																		String registerResult = response
																				.optString(
																						"insert_appcode",
																						"");

																		// -1 stands for any reply other than "success" or
																		// "fail"; for it neither case runs and nothing is
																		// shown.
																		int registerState = -1;
																		switch (registerResult) {
																		case "success":
																			registerState = 0;
																			break;

																		case "fail":
																			registerState = 1;
																			break;
																		}

																		// Registration success continues with the
																		// member-info lookup for the same return URL, just
																		// as a "success" device check does.
																		switch (registerState) {
																		case 0: {
																			Toast.makeText(
																					getActivity()
																							.getApplicationContext(),
																					"기기가 등록 되었습니다.",
																					Toast.LENGTH_SHORT)
																					.show();
																			GetUserInfomation(ReturnUrl);
																		}
																			break;
																		case 1: {
																			// A failed registration shows a message, and OK logs
																			// out, which clears the token and closes the
																			// fragment.
																			AlertDialog.Builder dialog = new AlertDialog.Builder(
																					getActivity());

																			dialog.setPositiveButton(
																					android.R.string.ok,
																					new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(
																								DialogInterface dialog,
																								int which) {

																							processCancelLogOut(false);// 토큰삭제
																						}
																					});
																			dialog.setMessage("기타사유로 로그인할 수 없습니다.\n고객센터에 문의해주세요.");
																			dialog.show();
																		}
																			break;
																		}
																	} catch (Exception ex) {
																	}
																}

																@Override
																public void onFailure(
																		int statusCode,
																		Header[] headers,
																		String responseString,
																		Throwable e) {
																	super.onFailure(
																			statusCode,
																			headers,
																			responseString,
																			e);
																}

																@Override
																public void onFailure(
																		int statusCode,
																		Header[] headers,
																		Throwable e,
																		JSONObject errorResponse) {
																	super.onFailure(
																			statusCode,
																			headers,
																			e,
																			errorResponse);
																}
															});
												}
											});

									builder.setMessage("해당 기기에서 로그인 하면 다른 기기에서 로그인이 불가능합니다.");

									// Cancel sends "appcode_deny" through
									// processCancelLogOut(true), which also clears the token on
									// success.
									builder.setNegativeButton(
											android.R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													processCancelLogOut(true);// 로그인
																				// 취소.
												}
											});

									builder.show();
								}
									break;

								case "success": {
									// The device is already registered, so login continues
									// straight to the member-info lookup.
									GetUserInfomation(ReturnUrl);
								}
									break;

								// The account is bound to another device; after OK the token is
								// removed by a plain logout.
								case "other_appcode": {
									AlertDialog.Builder dialog = new AlertDialog.Builder(
											getActivity());

									dialog.setPositiveButton(
											android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

													processCancelLogOut(false);// 토큰삭제
												}
											});
									dialog.setMessage("다른 기기에 아이디가 등록되어있어서 로그인 할 수 없습니다.\n고객센터에 문의해주세요.");
									dialog.show();
								}
									break;
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable e) {
							super.onFailure(statusCode, headers,
									responseString, e);
						};

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable e, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, e,
									errorResponse);
						}
					});
				}
					break;

				// Logout is handed to MainActivity with the page's URL parameter; this fragment
				// clears nothing itself.
				case "LogoutSuccess": {
					String logoutReturnUrl = Uri.parse(url).getQueryParameter(
							"URL");

					((MainActivity) getActivity())
							.userLogOut(logoutReturnUrl);
				}
					break;

				// Replaces the stored token with the decoded one from the URL and loads the URL
				// parameter as is, without appending a token.
				case "TokenUpdate": {
					String UserToken = Uri.parse(url).getQueryParameter(
							"token_user");
					String ReturnUrl = Uri.parse(url).getQueryParameter("URL");

					String decodeToken = "";
					try {
						decodeToken = URLDecoder.decode(UserToken, "UTF-8");
					} catch (Exception e) {
					}

					pref.put("userToken", decodeToken);

					isLogin = true;
					// Set true before the load, as the other login paths do.
					mWebView.loadUrl(ReturnUrl);

				}
					break;
				}

				// Every moonchina URL is consumed, including unknown hosts, so the WebView never
				// tries to load that scheme.
				retval = true;

			} else if (url != null
					&& (url.contains("vguard")
							|| url.contains("droidxantivirus")
							|| url.contains("smhyundaiansimclick://")
							|| url.contains("smshinhanansimclick://")
							|| url.contains("smshinhancardusim://")
							|| url.contains("smartwall://")
							|| url.contains("appfree://")
							|| url.contains("v3mobile") || url.endsWith(".apk")
							|| url.contains("market://")
							|| url.contains("ansimclick")
							|| url.contains("market://details?id=com.shcard.smartpay")
							|| url.contains("shinhan-sr-ansimclick://")
							|| url.contains("kakaolink://") 
							|| url.contains("storylink://"))) {
				// URLs containing any of the listed markers are parsed as intent URIs. A parse
				// error returns false and leaves the URL to the WebView.
				Intent intent = null;

				try {
					// URI_INTENT_SCHEME reads "intent:" URIs into a full Intent; other URLs become
					// an intent whose data is the URL.
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

					MLOG.e("intent getScheme     +++===>", intent.getScheme());
					MLOG.e("intent getDataString +++===>",
							intent.getDataString());
					retval = true;

				} catch (URISyntaxException ex) {
					MLOG.e("Browser", "Bad URI " + url + ":" + ex.getMessage());
					return false;
				}
				try {
					// For "intent" URLs with no matching app, the store is searched for the named
					// package; with no package named, nothing launches but the URL is still
					// consumed.
					if (url.startsWith("intent")) {

						if (getActivity().getPackageManager().resolveActivity(
								intent, 0) == null) {
							String packagename = intent.getPackage();
							if (packagename != null) {
								Uri uri = Uri.parse("market://search?q=pname:"
										+ packagename);
								intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								retval = true;
							}
						} else {
							// Clearing component and selector and adding BROWSABLE makes the
							// system resolve the intent by action and data, not by a target the
							// page named.
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);
							startActivity(intent);
							retval = true;
						}

					} else {
						// Non-intent matches are opened as a VIEW of the URL itself.
						Uri uri = Uri.parse(url);
						intent = new Intent(Intent.ACTION_VIEW, uri);

						startActivity(intent);
						retval = true;
					}

				} catch (android.content.ActivityNotFoundException e) {
					MLOG.e("error ===>", e.getMessage());
					e.printStackTrace();
					// If no app can take it, false lets the WebView try to load the URL.
					retval = false;
				}
			}

			// ##########################################################
			else if (url.startsWith("smartxpay-transfer://")) { // 구글플레이
				// Only the one package named here is checked; another app registered for the same
				// scheme is not considered.
				if (isPackageInstalled(getActivity()
						.getApplicationContext(),
						"kr.co.uplus.ecredit")) {
					// Starts false so that a failed startActivity hands the URL back to the
					// WebView.
					retval = false;

					Intent urlCallItent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(url));
					urlCallItent
							.addCategory(Intent.CATEGORY_BROWSABLE);
					// Passes this app's package name as the browser application ID with the
					// intent.
					urlCallItent.putExtra(
							Browser.EXTRA_APPLICATION_ID,
							getActivity().getPackageName());

					try {
						startActivity(urlCallItent);
						retval = true;
					} catch (ActivityNotFoundException e) {

					}

				} else {
				
					// Without the app the user is asked first; OK opens its store page with no
					// transition animation, Cancel only closes the dialog.
					showAlert(
							"확인버튼을 누르시면 구글플레이로 이동합니다.",
							"확인",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {

									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=kr.co.uplus.ecredit"));

									intent.addCategory(Intent.CATEGORY_BROWSABLE);
									intent.putExtra(
											Browser.EXTRA_APPLICATION_ID,
											getActivity()
													.getPackageName());
									startActivity(intent);
									getActivity()
											.overridePendingTransition(
													0, 0);

								}
							}, "취소",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					
					// The URL is consumed whichever button is pressed, so the WebView never loads
					// the payment scheme.
					retval = true;
				}

			} else if (url.startsWith("ispmobile://")) {

				// Same pattern, but when the app is missing OK loads an install page inside the
				// WebView instead of the store.
				if (isPackageInstalled(getActivity()
						.getApplicationContext(),
						"kvp.jjy.MispAndroid320")) {
					retval = false;

					Intent urlCallItent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(url));
					urlCallItent
							.addCategory(Intent.CATEGORY_BROWSABLE);
					urlCallItent.putExtra(
							Browser.EXTRA_APPLICATION_ID,
							getActivity().getPackageName());

					try {
						startActivity(urlCallItent);
						retval = true;
					} catch (ActivityNotFoundException e) {

					}

				} else {
				

					showAlert(
							"확인버튼을 누르시면 구글플레이로 이동합니다.",
							"확인",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// view is the WebView passed to shouldOverrideUrlLoading, so
									// the install page opens in place of the current page.
									view.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
								}
							}, "취소",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					

					retval = true;
				}

			} else if (url.startsWith("paypin://")) {

				// Same pattern again, but a missing app opens its store page at once, without
				// asking.
				if (isPackageInstalled(getActivity()
						.getApplicationContext(),
						"com.skp.android.paypin")) {
					retval = false;

					Intent urlCallItent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(url));
					urlCallItent
							.addCategory(Intent.CATEGORY_BROWSABLE);
					urlCallItent.putExtra(
							Browser.EXTRA_APPLICATION_ID,
							getActivity().getPackageName());

					try {
						startActivity(urlCallItent);
						retval = true;
					} catch (ActivityNotFoundException e) {

					}

				} else {
					// 구글플레이로 이동
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.skp.android.paypin&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5za3AuYW5kcm9pZC5wYXlwaW4iXQ.."));

					// Store links get the same browsable category and app ID as the payment
					// intents.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.putExtra(
							Browser.EXTRA_APPLICATION_ID,
							getActivity()
									.getPackageName());
					startActivity(intent);
					getActivity().overridePendingTransition(0, 0);

					retval = true;
				}

			} else if (url.startsWith("lguthepay://")) {

				// Same no-prompt pattern: launch if installed, otherwise the store page of the
				// package.
				if (isPackageInstalled(getActivity()
						.getApplicationContext(),
						"com.lguplus.paynow")) {
					retval = false;

					Intent urlCallItent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(url));
					urlCallItent
							.addCategory(Intent.CATEGORY_BROWSABLE);
					urlCallItent.putExtra(
							Browser.EXTRA_APPLICATION_ID,
							getActivity().getPackageName());

					try {
						startActivity(urlCallItent);
						retval = true;
					} catch (ActivityNotFoundException e) {

					}

				} else {
					// Opens the store page for the missing package and consumes the URL.
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.lguplus.paynow"));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.putExtra(
							Browser.EXTRA_APPLICATION_ID,
							getActivity()
									.getPackageName());
					startActivity(intent);
					getActivity().overridePendingTransition(0, 0);
					retval = true;
				}

			} else if (url.startsWith("intent://")) {
				// intent URI 에서 패키지명 추출
				String packageName = url.substring(
						url.lastIndexOf("package=") + 8,
						url.lastIndexOf(";end"));

				if (isPackageInstalled(getActivity()
						.getApplicationContext(),
						packageName)) {
					retval = false;

					try {
						// Parse or launch errors are caught here and only logged, leaving retval
						// false so the WebView gets the URL.
						Intent i = Intent.parseUri(url,
								Intent.URI_INTENT_SCHEME);
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setComponent(null);
						i.setSelector(null);
						startActivity(i);
						retval = true;
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					// Opens the store page built from the extracted package name.
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + packageName));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.putExtra(
							Browser.EXTRA_APPLICATION_ID,
							getActivity()
									.getPackageName());
					startActivity(intent);
					getActivity().overridePendingTransition(0, 0);
					retval = true;
				}

			} else {
				// Any other scheme is offered to whatever app handles it; if none does, false lets
				// the WebView try it.
				retval = false;

				Intent urlCallItent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(url));
				urlCallItent
						.addCategory(Intent.CATEGORY_BROWSABLE);
				urlCallItent.putExtra(
						Browser.EXTRA_APPLICATION_ID,
						getActivity().getPackageName());

				// ActivityNotFoundException is logged and retval stays false.
				try {
					startActivity(urlCallItent);
					retval = true;
				} catch (ActivityNotFoundException e) {
					MLOG.i("Webview Custom Scheme", "커스텀 스킴 처리 오류");
					e.printStackTrace();
				}
			}

			// retval is the single exit for every branch except a bad intent URI, which returns
			// false early.
			return retval;
		};

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks the page as loading, shows the overlay and switches the button to its cancel
			// icon.
			loadingFinished = false;
			updateNavigation();
			rlProgress.setVisibility(View.VISIBLE);
			ibWebViewCancelOrRefresh.setImageResource(R.drawable.bt_webview_cancel);
			MLOG.i("onPageStarted", url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// A reset request clears history only after the start page has finished, so that page
			// becomes the first entry, and the flag is then dropped so later pages keep their
			// history.
			loadingFinished = true;
			if (mRequestResetWebView) {
				mWebView.clearHistory();
				mRequestResetWebView = false;
			}
			updateNavigation();
			rlProgress.setVisibility(View.GONE);
			ibWebViewCancelOrRefresh.setImageResource(R.drawable.bt_webview_refresh);
		}

		/**
		 * Function to start the download
		 */
		private void downloadFile(String mUrl) {
			// Runs the download off the UI thread; the result comes back in onPostExecute.
			new DownloadFileTask().execute(mUrl);
		}

		/**
		 * Download file from the url
		 * 
		 */
		private class DownloadFileTask extends AsyncTask<String, Void, String> {
			/**
			 * Returns "v3mobile.apk" when the copy ran without IOException, and "" otherwise;
			 * onPostExecute reads that name to decide on the installer.
			 */
			@Override
			protected String doInBackground(String... input) {

				// Empty means failure; any IOException below leaves it empty.
				String fileName = "";
				URL myFileUrl = null;
				try {
					myFileUrl = new URL(input[0]);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				try {
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();

					conn.setDoInput(true);
					conn.connect();

					InputStream is = conn.getInputStream();
					int read;
					// The file always gets this fixed name, whatever the URL.
					String mPath = "sdcard/v3mobile.apk";
					File f = new File(mPath);

					// The old file is deleted first so createNewFile can succeed; if it still
					// fails, nothing is written but the name is returned.
					f.delete();
					if (f.createNewFile()) {
						FileOutputStream fos = new FileOutputStream(mPath);

						// Copies one byte per read call until read returns -1 at the end of the
						// stream.
						while ((read = is.read()) != -1)
							fos.write(read);

						fos.close();
					}

					// Set only after the copy finished without IOException.
					fileName = "v3mobile.apk";
				} catch (IOException e) {
					e.printStackTrace();
				}
				return fileName;
			}

			@Override
			protected void onPostExecute(String filename) {

				// A non-empty name shows a toast and launches the package installer on the file in
				// external storage.
				if (!"".equals(filename)) {
					Toast.makeText(
							getActivity().getApplicationContext(),
							"download complete", Toast.LENGTH_SHORT).show();

					// The installer gets a file URI with the package-archive MIME type.
					File apkFile = new File(Environment
							.getExternalStorageDirectory() + "/" + filename);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile),
							"application/vnd.android.package-archive");
					startActivity(intent);
				}
			}
		}

	}//WebViewClient

	// WebView
	ImageButton ibWebViewGoBack, ibWebViewGoForward, ibWebViewCancelOrRefresh;
	/**
	 * Hidden when the WebView has no history in either direction.
	 */
	RelativeLayout rlNavigation;
	/**
	 * Shown from page start to page finish.
	 */
	RelativeLayout rlProgress;

	/**
	 * Back and forward move only when history exists in that direction.
	 */
	View.OnClickListener mContactClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibWebViewGoBack:
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
				break;
			case R.id.ibWebViewGoForward:
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
				break;
			case R.id.ibWebViewCancelOrRefresh:
				// The same button stops a page that is loading and reloads one that has finished.
				if (loadingFinished) {
					mWebView.reload();
				} else {
					mWebView.stopLoading();
				}
				break;
			}
		}
	};
}
