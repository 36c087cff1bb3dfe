package kr.braronex.app.no1hsk.oldsrc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URLDecoder;

import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonUrl;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.libs.MyJsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * MainActivity's login page (MoonUrl.URL_Log_In). moonchina://LoginSuccess stores the token,
 * checks (or binds) this device as MylectureWebViewFragment does, reads the member information
 * and ends in MainActivity.setUserLogin(); moonchina://LogoutSuccess ends in userLogOut(), and
 * moonchina://TokenUpdate stores the new token and loads its URL.
 * It extends no other web-view fragment: MainActivity tests those before this one.
 */
public class LoginWebViewFragment extends WebViewContainedFragment {

	private final String TAG = "LoginWebViewFragment";
	/**
	 * Five %s slots, filled by callMemInfo in order: the mode, the device ID as app_code, the
	 * already encoded token, and empty reg_id and email.
	 */
	private static final String MEM_INFO_API = "http://www.study.example/mobile/json_mem_info.php?mode=%s&app_code=%s&token_user=%s&ver=3&device=android&reg_id=%s&email=%s";

	/**
	 * Built in onCreate from the application context; it holds the token and login state that
	 * every request here reads.
	 */
	KPsSharedPreferences pref = null;
	RelativeLayout rlProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = new KPsSharedPreferences(getActivity().getApplicationContext());
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_webview, container, false);

		rlProgress = (RelativeLayout) v.findViewById(R.id.rlProgress);
		// A clickable overlay takes the touches while a page loads, so the page can't be tapped
		// until onPageFinished hides it.
		rlProgress.setClickable(true);
		// The login page gets no navigation bar.
		v.findViewById(R.id.rlNavigation).setVisibility(View.GONE);

		mWebView = (WebView) v.findViewById(R.id.mWebView);
		mWebView.setWebViewClient(new LoginWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads afresh when a reset was asked for or nothing was saved in onPause; otherwise the
		// state saved there is brought back.
		if (mRequestResetWebView || mWebViewBundle == null) {
			mWebView.loadUrl(MoonUrl.URL_Log_In + pref.getEncodedUserToken());
		} else {
			restoreWebViewState();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveWebViewState();
	}

	// 회원정보 API 호출 (mode: login, appcode_insert, mem_info, logout, appcode_deny)
	void callMemInfo(String mode, MyJsonHttpResponseHandler handler) {
		// The device ID is sent as app_code in every mode, so each call names this device.
		String uuid = KPsUtils.getDeviceID(getActivity().getApplicationContext());
		String api = String.format(MEM_INFO_API, mode, uuid, pref.getEncodedUserToken(), "", "");
		// The request is asynchronous: the handler runs after this method has returned.
		new MyAsyncHttpClient().get(api, handler);
	}

	// 로그인 성공: 토큰 저장 후 기기 등록 여부 확인
	void onLoginSuccess(String userToken, final String returnUrl) {
		String decodeToken = "";
		try {
			// The token has already been decoded once by getQueryParameter and is decoded once
			// more here; if that throws, the empty string is what gets stored below.
			decodeToken = URLDecoder.decode(userToken, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// token_user 앞의 0: 자동로그인 안함, 1: 자동로그인 함
		if (decodeToken.startsWith("0")) {
			pref.put("isAutoLogin", false);
		} else if (decodeToken.startsWith("1")) {
			pref.put("isAutoLogin", true);
		}
		// Stored before the login call, because callMemInfo reads the token from pref.
		pref.put("userToken", decodeToken);

		callMemInfo("login", new MyJsonHttpResponseHandler(getActivity().getApplicationContext()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// return_appcode (not_exist:기기가 미등록상태  other_appcode:다른 앱에서 등록됨  success:정상완료)
				switch (response.optString("return_appcode", "")) {
				case "success":
					GetUserInfomation(returnUrl);
					break;
				case "not_exist":
					new AlertDialog.Builder(getActivity())
							.setTitle("기기 미등록")
							.setMessage("해당 기기에서 로그인 하면 다른 기기에서 로그인이 불가능합니다.")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									registerDevice(returnUrl);
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel reports appcode_deny rather than logout.
									processCancelLogOut(true);
								}
							}).show();
					break;
				case "other_appcode":
					refuseLogin("다른 기기에 아이디가 등록되어있어서 로그인 할 수 없습니다.\n고객센터에 문의해주세요.");
					break;
				}
			}
		});
	}

	// 기기 등록 (insert_appcode 리턴코드 success:정상완료 fail:실패)
	void registerDevice(final String returnUrl) {
		callMemInfo("appcode_insert", new MyJsonHttpResponseHandler(getActivity().getApplicationContext()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				switch (response.optString("insert_appcode", "")) {
				case "success":
					Toast.makeText(getActivity().getApplicationContext(), "기기가 등록 되었습니다.", Toast.LENGTH_SHORT).show();
					GetUserInfomation(returnUrl);
					break;
				case "fail":
					refuseLogin("기타사유로 로그인할 수 없습니다.\n고객센터에 문의해주세요.");
					break;
				}
			}
		});
	}

	void refuseLogin(String message) {
		new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing a refusal ends the session with mode logout.
						processCancelLogOut(false);
					}
				}).show();
	}

	// 고객정보 가져오기
	public void GetUserInfomation(final String returnUrl) {
		callMemInfo("mem_info", new MyJsonHttpResponseHandler(getActivity().getApplicationContext()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A failed lookup goes to logout, which clears the stored token once the server
				// answers.
				if (!"success".equals(response.optString("mem_result", ""))) {
					processCancelLogOut(false);
					return;
				}
				String decodeName = "";
				try {
					decodeName = URLDecoder.decode(response.optString("name", ""), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Both remember flags are set to true; the lifetime flag is true only for exactly
				// "Y".
				pref.login(response.optString("moonID", ""), true, response.optString("moonPW", ""), true,
						decodeName, response.optString("isLifeTime", "").equals("Y"));
				Toast.makeText(getActivity().getApplicationContext(), "로그인 되었습니다.", Toast.LENGTH_SHORT).show();
				((MainActivity) getActivity()).setUserLogin();

				// Without a return URL the fragment closes; with one, the page goes there with the
				// stored token added as token_user, which Uri.Builder encodes.
				if (returnUrl == null || returnUrl.isEmpty()) {
					finishFragment();
				} else {
					Uri.Builder uriBuilder = Uri.parse(returnUrl).buildUpon();
					uriBuilder.appendQueryParameter("token_user", pref.get("userToken", ""));
					mWebView.loadUrl(uriBuilder.build().toString());
				}
			}
		});
	}

	// 로그인 취소(appcode_deny) 또는 로그아웃: 토큰 삭제
	public void processCancelLogOut(boolean isCancel) {
		callMemInfo(isCancel ? "appcode_deny" : "logout", new MyJsonHttpResponseHandler(getActivity().getApplicationContext()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Runs only in onSuccess, so the token and login state are cleared only after the
				// server has answered.
				pref.put("userToken", "");
				pref.logout();
				finishFragment();
			}
		});
	}

	private class LoginWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith("moonchina://")) {
				return false;
			}
			MLOG.i(TAG, Uri.parse(url).getHost());
			switch (Uri.parse(url).getHost()) {
			case "LoginSuccess":
				// Both parameters come back decoded by getQueryParameter; a missing URL gives
				// null, which GetUserInfomation treats like an empty one.
				onLoginSuccess(Uri.parse(url).getQueryParameter("token_user"), Uri.parse(url).getQueryParameter("URL"));
				break;
			case "LogoutSuccess":
				((MainActivity) getActivity()).userLogOut(Uri.parse(url).getQueryParameter("URL"));
				break;
			case "TokenUpdate":
				try {
					// A token that fails to decode leaves the stored one unchanged, but the URL is
					// loaded all the same.
					pref.put("userToken", URLDecoder.decode(Uri.parse(url).getQueryParameter("token_user"), "UTF-8"));
				} catch (Exception e) {
				}
				mWebView.loadUrl(Uri.parse(url).getQueryParameter("URL"));
				break;
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			rlProgress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// After the first page of a reset load the history is cleared, so Back can't return to
			// pages of the earlier session; dropping the flag lets later pages keep their history.
			if (mRequestResetWebView) {
				mWebView.clearHistory();
				mRequestResetWebView = false;
			}
			rlProgress.setVisibility(View.GONE);
		}
	}
}
