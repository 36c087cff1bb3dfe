/*
 * Hosts every screen of the app in one container, under a custom top bar and a bottom tab bar,
 * with a side drawer menu. The five tab fragments and settings are created once, and changeTab
 * compares against them by identity. Other screens are created on each request and pushed through
 * ChangeFragment, which updates the bottom bar after each change. Intents, drawer items and other
 * screens reach these same ChangeFragment and changeTab calls. Login state is held in the shared
 * preferences, and the drawer, top bar and web tabs are refreshed from them on login and logout.
 */
package kr.braronex.app.no1hsk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;

import java.net.URLEncoder;

import kr.braronex.app.no1hsk.data.DeviceData;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.MoonUrl;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.network.NetworkChangeReceiver;

/**
 * 메인 화면. 상단바(include_top)와 하단 탭(Home / 나의강좌 / 다운로드함 / 수강신청 / 무료강의) 사이의
 * container에 fragment를 띄운다. 탭마다 fragment 인스턴스는 하나.
 */
public class MoonActivity extends Activity {
	private static final String TAG = "MoonActivity";

	/**
	 * Holds the user token, user id and flags; the empty or non-empty user token decides whether a
	 * user is logged in.
	 */
	KPsSharedPreferences pref;
	// the receiver is handed this activity, whatever context the host passes, so that checkConnection reaches onNetworkErrorOccurred
	NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(MoonActivity.this, intent);
		}
	};
	FragmentManager mFragmentManager;

	/**
	 * Single instances are kept so that changeTab can compare by identity and each web tab keeps
	 * its page between visits.
	 */
	HomeFragment mHomeFragment = new HomeFragment();
	MyLectureFragment mMyLectureFragment = new MyLectureFragment();
	DownloadBoxFragment mDownloadBoxFragment = new DownloadBoxFragment();
	ApplyLectureFragment mApplyLectureFragment = new ApplyLectureFragment();
	FreeLectureFragment mFreeLectureFragment = new FreeLectureFragment();
	SettingsFragment mSettingsFragment = new SettingsFragment();

	View incBottom;
	DrawerLayout mDrawerLayout;
	View mMenu;
	View menuLogin, menuSignup, menuLogout, llUserName;
	TextView tvUserName;

	ImageButton mBtnTrash, mBtnDeleteOk, mBtnDeleteCancel, mBtnAllPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pref = new KPsSharedPreferences(this);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		// The top bar is inflated without a parent and set as the action bar's custom view, so its
		// buttons are looked up on this view.
		View top = LayoutInflater.from(this).inflate(R.layout.include_top, null);
		actionBar.setCustomView(top);

		mBtnTrash = (ImageButton) top.findViewById(R.id.ibmylecturedelete);
		mBtnDeleteOk = (ImageButton) top.findViewById(R.id.ibDeleteOk);
		mBtnDeleteCancel = (ImageButton) top.findViewById(R.id.ibDeleteCancel);
		mBtnAllPass = (ImageButton) top.findViewById(R.id.ibAllPass);

		incBottom = findViewById(R.id.incBottom);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mMenu = findViewById(R.id.menu_drawer);
		menuLogin = findViewById(R.id.menu_1_login);
		menuSignup = findViewById(R.id.menu_1_signup);
		menuLogout = findViewById(R.id.menu_1_logout);
		llUserName = findViewById(R.id.menu_1_UserName);
		tvUserName = (TextView) findViewById(R.id.menu_UserName);

		// 스플래시를 거치지 않고 시작해도 저장된 사용자로 복원
		if (!pref.get("userToken", "").isEmpty())
			UserInformation.setUserID(pref.getUserID());
		// Must run after the drawer views above are found, since it sets their visibility.
		updateLoginState();
		updateTopRightButton();

		// mFragmentManager must be set before ChangeFragment, which reads it through
		// getCurrentFragment.
		mFragmentManager = getFragmentManager();
		ChangeFragment(mHomeFragment);

		// Handled after Home is shown, so a screen chosen by the intent replaces Home and Back
		// returns to it.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that getIntent() returns the newest intent rather than the one that created
		// the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so each registration is paired with
		// exactly one unregistration and no network events arrive while the activity is in the
		// background.
		registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(networkChangeReceiver);
	}

	/**
	 * sender=SplashScreenActivity: Home(isGoMyClass면 나의강좌), sender=widget: WidgetState의 화면,
	 * data 링크: target WEB은 외부 뷰어, 그 밖은 앱 안에서 연다.
	 */
	void handleIntent(Intent intent) {
		Uri link = intent.getData();
		String sender = intent.getStringExtra("sender");

		// A data link takes priority over the sender; an intent with neither, or with an unknown
		// widget state, leaves the screen as it is.
		if (link != null) {
			if ("WEB".equals(intent.getStringExtra("target")))
				startActivity(new Intent(Intent.ACTION_VIEW, link));
			else
				ChangeFragment(new EtcLinkFragment(link.toString()));
		} else if ("widget".equals(sender)) {
			String state = intent.getStringExtra("WidgetState");
			if ("kr.braronex.app.widget.ACTION_HOME".equals(state)) {
				changeTab(mHomeFragment);
			} else if ("kr.braronex.app.widget.ACTION_MY_LECTURE".equals(state)) {
				changeTab(mMyLectureFragment);
			} else if ("kr.braronex.app.widget.ACTION_APPLY_LECTURE".equals(state)) {
				changeTab(mApplyLectureFragment);
			} else if ("kr.braronex.app.widget.ACTION_SETTING".equals(state)) {
				changeToSettingFragment();
			} else if ("kr.braronex.app.widget.ACTION_SEARCH".equals(state)) {
				ChangeFragment(new EtcLinkFragment("http://m.cndic.naver.com/?sLn=ko"));
			} else if ("kr.braronex.app.widget.ACTION_PREVIEW".equals(state)) {
				showLastViewedLecture();
			}
		} else if ("SplashScreenActivity".equals(sender)) {
			if (pref.get("isGoMyClass", false))
				changeTab(mMyLectureFragment);
			else
				changeTab(mHomeFragment);
		}
	}

	// 마지막으로 본 강좌 (VideoListFragment가 LastView*에 기록)
	void showLastViewedLecture() {
		// An empty or unknown type does nothing.
		String type = pref.get("LastViewType", "");
		if (type.equals("download")) {
			changeToDownloadVideoListFragmentIfAvailable(pref.get("LastViewLecNo", ""));
		} else if (type.equals("streaming")) {
			final String vodIdx = pref.get("LastViewVodIdx", "");
			// Falls back to the raw index if encoding throws.
			String encodeIdx = vodIdx;
			try {
				encodeIdx = URLEncoder.encode(vodIdx, "UTF-8");
			} catch (Exception e) {
			}
			String api = String.format("http://www.lecture-site.example/app_main/ajax_app_main.php?mode=lecture_list_view&idx=%s", encodeIdx);
			// Only a JSON array response is handled; other responses and failures leave the screen
			// unchanged.
			new MyAsyncHttpClient().get(api, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					changeToMyLectureVideoListFragmentIfAvailable(response, vodIdx);
				}
			});
		}
	}

	//------------------------------------------------------------------
	//    Top bar
	//------------------------------------------------------------------
	void showTopRightButton(View visible) {
		// Exactly one of trash, the delete pair or all-pass is shown; delete-cancel is tied to
		// delete-ok so the two appear together. Any other view hides all four.
		mBtnTrash.setVisibility(visible == mBtnTrash ? View.VISIBLE : View.GONE);
		mBtnDeleteOk.setVisibility(visible == mBtnDeleteOk ? View.VISIBLE : View.GONE);
		mBtnDeleteCancel.setVisibility(visible == mBtnDeleteOk ? View.VISIBLE : View.GONE);
		mBtnAllPass.setVisibility(visible == mBtnAllPass ? View.VISIBLE : View.GONE);
	}

	public void changeTopRightButtonTrash() {
		showTopRightButton(mBtnTrash);
	}

	public void changeTopRightButtonDelete() {
		showTopRightButton(mBtnDeleteOk);
	}

	public void changeTopRightButtonAllPass() {
		showTopRightButton(mBtnAllPass);
		// One button serves both all-pass and lifetime modes; each call swaps its image and
		// replaces its click listener.
		mBtnAllPass.setImageResource(R.drawable.ph_allpass);
		mBtnAllPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeToApplyLectureFragment(MoonUrl.URL_Apply_AllPass);
			}
		});
	}

	// 평생회원
	public void changeTopRightButtonRhythm() {
		showTopRightButton(mBtnAllPass);
		mBtnAllPass.setImageResource(R.drawable.ph_rhythm);
		mBtnAllPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeToApplyLectureFragment(MoonUrl.URL_Rhythm_tab);
			}
		});
	}

	/**
	 * Chosen from the lifetime flag; called on create, on login and on logout so the button
	 * follows the account.
	 */
	void updateTopRightButton() {
		if (pref.getIsLifeTime())
			changeTopRightButtonRhythm();
		else
			changeTopRightButtonAllPass();
	}

	public ImageButton getTrashButton() {
		return mBtnTrash;
	}

	public ImageButton getDeleteOkButton() {
		return mBtnDeleteOk;
	}

	public ImageButton getDeleteCancelButton() {
		return mBtnDeleteCancel;
	}

	// 상단바의 ibHome, itMenu와 메뉴 항목 (layout의 android:onClick)
	public void onMenuClickHandler(View view) {
		switch (view.getId()) {
		case R.id.ibHome:
			changeTab(mHomeFragment);
			break;
		case R.id.itMenu:
			if (mDrawerLayout.isDrawerOpen(mMenu))
				mDrawerLayout.closeDrawer(mMenu);
			else
				mDrawerLayout.openDrawer(mMenu);
			// Returns rather than breaking, so the drawer just opened is not closed again at the
			// end.
			return;
		case R.id.menu_1_login:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_Log_In));
			break;
		case R.id.menu_1_signup:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_Sign_Up));
			break;
		case R.id.menu_1_logout:
			doLogout();
			break;
		case R.id.menu_2_myclass:
			changeTab(mMyLectureFragment);
			break;
		case R.id.menu_2_user:
		case R.id.menu_2_point:
		case R.id.menu_2_payment:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_My_Page));
			break;
		case R.id.menu_3_lifetime:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_Allpass_Primium));
			break;
		case R.id.menu_4_allpass:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_Allpass));
			break;
		case R.id.menu_5_study:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_Lecture_State));
			break;
		case R.id.menu_6_badge:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_Badge));
			break;
		case R.id.menu_8_notice:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_Notice));
			break;
		case R.id.menu_12_customer:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_Customer_Center));
			break;
		case R.id.menu_9_faq:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_FAQ));
			break;
		case R.id.menu_10_coupon:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_Coupon));
			break;
		case R.id.menu_7_Setting:
			changeToSettingFragment();
			break;
		case R.id.menu_11_moonfamily:
			ChangeFragment(new EtcLinkFragment(MoonUrl.URL_Moon_Family));
			break;
		}
		// Closes the drawer after every other item, including ids not listed above.
		mDrawerLayout.closeDrawer(mMenu);
	}

	//------------------------------------------------------------------
	//    Bottom tabs / fragments
	//------------------------------------------------------------------
	public void onBottomClickHandler(View view) {
		switch (view.getId()) {
		case R.id.ibBottom01:
			changeTab(mHomeFragment);
			break;
		case R.id.ibBottom02:
			changeTab(mMyLectureFragment);
			break;
		case R.id.ibBottom03:
			changeTab(mDownloadBoxFragment);
			break;
		case R.id.ibBottom04:
			changeTab(mApplyLectureFragment);
			break;
		case R.id.ibBottom_freeclass:
			changeTab(mFreeLectureFragment);
			break;
		}
	}

	void changeTab(Fragment tab) {
		// Tapping the tab already shown does nothing, so no back stack entry is made for it.
		if (getCurrentFragment() != tab)
			ChangeFragment(tab);
	}

	public void ChangeFragment(Fragment newFragment) {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// The first screen is added without a back stack entry, so Back on it reaches the exit
		// dialog; later screens replace it and are pushed.
		if (getCurrentFragment() == null) {
			ft.add(R.id.container, newFragment);
		} else {
			ft.replace(R.id.container, newFragment);
			ft.addToBackStack(null);
		}
		ft.commit();
		// The commit is asynchronous, but getCurrentFragment runs the pending transactions first,
		// so the bar sees the new fragment.
		updateBottomButtons();
	}

	public BaseFragment getCurrentFragment() {
		mFragmentManager.executePendingTransactions();
		// Every fragment placed in the container must extend BaseFragment, or this cast throws.
		// The result is null while the container is empty.
		return (BaseFragment) mFragmentManager.findFragmentById(R.id.container);
	}

	void updateBottomButtons() {
		Fragment f = getCurrentFragment();
		int current = R.id.ibBottom01;
		// Video lists light their own tab; any other fragment, and an empty container, light Home.
		// For example, an EtcLinkFragment sets ibBottom01 to its up image.
		if (f instanceof MyLectureFragment || f instanceof MyLectureVideoListFragment)
			current = R.id.ibBottom02;
		else if (f instanceof DownloadBoxFragment || f instanceof DownloadVideoListFragment)
			current = R.id.ibBottom03;
		else if (f instanceof ApplyLectureFragment)
			current = R.id.ibBottom04;
		else if (f instanceof FreeLectureFragment)
			current = R.id.ibBottom_freeclass;

		setBottomImage(R.id.ibBottom01, current, R.drawable.btn_bottom01, R.drawable.btn_bottom01_up);
		setBottomImage(R.id.ibBottom02, current, R.drawable.btn_bottom02, R.drawable.btn_bottom02_up);
		setBottomImage(R.id.ibBottom03, current, R.drawable.btn_bottom03, R.drawable.btn_bottom03_up);
		setBottomImage(R.id.ibBottom04, current, R.drawable.btn_bottom04, R.drawable.btn_bottom04_up);
		setBottomImage(R.id.ibBottom_freeclass, current, R.drawable.btn_bottom05, R.drawable.btn_bottom05_up);
	}

	void setBottomImage(int id, int current, int normal, int up) {
		((ImageButton) findViewById(id)).setImageResource(id == current ? up : normal);
	}

	// 탭으로 이동한 뒤 사용자 토큰을 붙여 url을 연다
	void changeTabAndLoad(WebBaseFragment tab, String url) {
		changeTab(tab);
		// The tab is a single instance, so the url is loaded into the fragment that was just
		// shown.
		tab.loadUrlWithUserToken(url);
	}

	public void changeToHomeFragment(String url) {
		changeTabAndLoad(mHomeFragment, url);
	}

	public void changeToMyLectureFragment(String url) {
		changeTabAndLoad(mMyLectureFragment, url);
	}

	public void changeToApplyLectureFragment(String url) {
		changeTabAndLoad(mApplyLectureFragment, url);
	}

	public void changeToDownloadFragment() {
		changeTab(mDownloadBoxFragment);
	}

	public void changeToSettingFragment() {
		changeTab(mSettingsFragment);
	}

	public void changeToMyLectureVideoListFragmentIfAvailable(JSONArray jsonArray, String vodIdx) {
		// A null or empty array leaves the screen unchanged.
		if (jsonArray != null && jsonArray.length() > 0)
			ChangeFragment(new MyLectureVideoListFragment(jsonArray, vodIdx));
	}

	// 해당 강좌의 다운로드 완료된 동영상이 있을 때만
	public void changeToDownloadVideoListFragmentIfAvailable(String lecNo) {
		SQLiteDatabase db = new MoonDatabaseHelper(this).getReadableDatabase();
		// Counts this user's downloaded videos for the lecture; the database is opened and closed
		// on each call.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM vod WHERE user_id=? AND down_flag=1 AND lec_no=?",
				new String[] { String.valueOf(pref.getUserID()), lecNo });
		// An empty cursor counts as 0, so no list is opened.
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		db.close();

		if (count > 0)
			ChangeFragment(new DownloadVideoListFragment(lecNo));
	}

	public String getFragmentHeight() {
		// Reads 0 until the container has been laid out; the value is stored under webheight and
		// also returned as text.
		int height = findViewById(R.id.container).getHeight();
		pref.put("webheight", height);
		return String.valueOf(height);
	}

	//------------------------------------------------------------------
	//    Back key / dialogs / screen
	//------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// Each step below ends the Back handling when it applies, in this order: drawer, delete
		// mode, video list, web history, back stack, exit dialog.
		if (mDrawerLayout.isDrawerOpen(mMenu)) {
			mDrawerLayout.closeDrawer(mMenu);
			return;
		}
		// 삭제 모드 취소
		if (mBtnDeleteCancel.getVisibility() == View.VISIBLE) {
			// Clicking cancel runs whatever listener the current screen set on it, which is
			// expected to leave delete mode.
			mBtnDeleteCancel.performClick();
			return;
		}

		BaseFragment fragment = getCurrentFragment();
		// A video list that returns true from its own onBackPressed consumes the key.
		if (fragment instanceof VideoListFragment && ((VideoListFragment) fragment).onBackPressed())
			return;
		if (fragment instanceof WebBaseFragment) {
			WebBaseFragment web = (WebBaseFragment) fragment;
			if (web.getWebView() != null && web.getWebView().canGoBack()) {
				web.getWebView().goBack();
				return;
			}
		}

		if (mFragmentManager.getBackStackEntryCount() > 0) {
			// Popped immediately so that updateBottomButtons sees the restored fragment.
			mFragmentManager.popBackStackImmediate();
			updateBottomButtons();
		} else {
			// Only the first screen is left, so Back asks before finishing the activity.
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("샘플 어학원")
					.setMessage("종료하시겠습니까?")
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton("취소", null)
					.show();
		}
	}

	public void showDialog(String message, DialogInterface.OnClickListener btnYes, DialogInterface.OnClickListener btnNo) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setPositiveButton(android.R.string.ok, btnYes);
		dialog.setNegativeButton(android.R.string.no, btnNo);
		dialog.setMessage(message);
		dialog.show();
	}

	public void setScreenRotation(boolean isAuto) {
		if (isAuto)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void setFullScreen(boolean fullsize) {
		if (fullsize) {
			incBottom.setVisibility(View.GONE);
			getActionBar().hide();
			// The opposite flag is cleared before the new one is set, so the window never holds
			// both.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			incBottom.setVisibility(View.VISIBLE);
			getActionBar().show();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	// 동영상 목록의 세로 튜토리얼: 보이는 동안 세로 고정
	public void tutorialShow() {
		setScreenRotation(false);
	}

	public void tutorialHide() {
		// Recorded both in preferences and on the video list currently shown.
		pref.put("isTutorialPortrait", true);
		BaseFragment fragment = getCurrentFragment();
		if (fragment instanceof VideoListFragment) {
			((VideoListFragment) fragment).portraitTutorialHide();
			((VideoListFragment) fragment).isTutorialPortrait = true;
		}
	}

	public void onNetworkErrorOccurred() {
		// Called through networkChangeReceiver; only a fragment that is a NetworkBasedFragment
		// gets the call, and others ignore the event.
		BaseFragment fragment = getCurrentFragment();
		if (fragment instanceof NetworkBasedFragment)
			((NetworkBasedFragment) fragment).onNetworkErrorOccurred();
	}

	public void handleKakaoTalkTalking() {
		Uri uri;
		// Opens the channel link when the checked package is installed; otherwise it opens that
		// package's store page.
		if (KPsUtils.isInstalledApplication(this, "com.kakao.talk"))
			uri = Uri.parse("http://qr.kakao.com/talk/EXAMPLE_CHANNEL_ID");
		else
			uri = Uri.parse("market://details?id=com.kakao.talk");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	//------------------------------------------------------------------
	//    Push
	//------------------------------------------------------------------
	public void registerGCMOnServer(Context context, final String yn) {
		// Sends the push registration id, stored mail, device id, encoded user token and the Y/N
		// push choice as query parameters.
		String url = String.format("%s?reg_id=%s&email=%s&device_id=%s&token_user=%s&push_yn=%s",
				GCMCommonUtilities.SERVER_URL, GCMRegistrar.getRegistrationId(context), pref.get("GCM_Mail", ""),
				new DeviceData(context).getDeviceID(), pref.getEncodedUserToken(), yn);

		new MyAsyncHttpClient().get(url, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// The server-side push flag is stored only after a successful reply; a failure is
				// logged and the old value stays.
				pref.put("isAppPush_ServerValue", yn.equals("Y"));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				MLOG.i(TAG, "registerGCMOnServer failed: " + statusCode);
			}
		});
	}

	public void sendUserPushAllowed(boolean allowed) {
		registerGCMOnServer(this, allowed ? "Y" : "N");
	}

	//------------------------------------------------------------------
	//    Login / Logout
	//------------------------------------------------------------------
	void updateLoginState() {
		// Login is decided only by whether the user token is empty, the same test used in
		// onCreate.
		boolean login = !pref.get("userToken", "").isEmpty();
		menuLogin.setVisibility(login ? View.GONE : View.VISIBLE);
		menuSignup.setVisibility(login ? View.GONE : View.VISIBLE);
		llUserName.setVisibility(login ? View.VISIBLE : View.GONE);
		menuLogout.setVisibility(login ? View.VISIBLE : View.GONE);
		if (login)
			tvUserName.setText(String.format("%s %s", UserInformation.getUserID(), getResources().getString(R.string.txt_username)));
	}

	void resetWebTabs() {
		// Resets the four web tabs; the download box tab is not reset.
		mHomeFragment.resetWebView();
		mMyLectureFragment.resetWebView();
		mApplyLectureFragment.resetWebView();
		mFreeLectureFragment.resetWebView();
	}

	public void onLoginFinished(String url) {
		// The user id is reloaded before the drawer and top bar are refreshed, because
		// updateLoginState shows it.
		UserInformation.setUserID(pref.getUserID());
		updateLoginState();
		updateTopRightButton();
		resetWebTabs();

		BaseFragment fragment = getCurrentFragment();
		// A login screen marked AutoPopWhenLoginFragment is popped off; on a web tab the url is
		// loaded with the new token.
		if (fragment instanceof AutoPopWhenLoginFragment) {
			// 설정 화면에서 연 로그인: 설정으로 돌아감
			mFragmentManager.popBackStackImmediate();
			updateBottomButtons();
		} else if (fragment instanceof WebBaseFragment) {
			((WebBaseFragment) fragment).loadUrlWithUserToken(url);
		}
	}

	public void userLogOut(String url) {
		pref.put("isAutoLogin", false);
		// The token is cleared before updateLoginState, which reads it to show the logged-out
		// menu.
		pref.put("userToken", "");
		pref.logout();
		UserInformation.setUserID("NO");
		updateLoginState();
		updateTopRightButton();
		mDrawerLayout.closeDrawer(mMenu);
		resetWebTabs();

		BaseFragment fragment = getCurrentFragment();
		// A null url, as passed by doLogout, leaves the current page as it is.
		if (url != null && fragment instanceof WebBaseFragment)
			((WebBaseFragment) fragment).loadUrl(url);
	}

	// 서버에 로그아웃을 알리고 (실패해도) 로그아웃
	public void doLogout() {
		String api = String.format("http://www.lecture-site.example/mobile/json_mem_info.php?mode=logout&token_user=%s",
				pref.getEncodedUserToken());
		new MyAsyncHttpClient().get(api, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Both outcomes log out locally, so the user is signed out whatever the server
				// replies.
				userLogOut(null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				userLogOut(null);
			}
		});
	}
}
