package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.stub.SchoolServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The web tabs of hsk_kim (logged in on an earlier run): pages with the token, navigation, the pages' moonchina:// commands, delete mode, offline, push opt-in. */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {
	/**
	 * Links on this host get the token added; links on other hosts are loaded as they are.
	 */
	static final String SITE = "http://www.lecture-site.example";
	/**
	 * The stored token URL-encoded twice: '/' becomes %252F and '=' becomes %253D, whereas
	 * requests to the server carry it encoded once, as %2F and %3D.
	 */
	static final String TOKEN = "token_user=1kIm7Qx%252F2aTz9w%253D%253D"; // as pages get it
	MoonActivity moon;
	KPsSharedPreferences pref;

	@ClassRule
	public static final ExternalResource server = AppTestSupport.schoolServer();

	@Before
	public void start() throws Exception {
		// UserInformation keeps the id in a static field, so it is reset before each test; NO is
		// also the value it holds after a logout.
		UserInformation.setUserID("NO");
		pref = new KPsSharedPreferences(RuntimeEnvironment.getApplication());
		pref.put("isPushAllowDialogShowed", true);
		// Logged in as a lifetime member, which makes the rhythm button appear on the lecture tab.
		pref.login("hsk_kim", true, "kim1234", true, "김하나", true);
		pref.put("userToken", "1kIm7Qx/2aTz9w==");
		moon = AppTestSupport.launchApp();
	}

	/**
	 * The cast fails for a button whose screen is not web-based, such as the download box.
	 */
	WebBaseFragment tab(int button) {
		moon.findViewById(button).performClick();
		return current();
	}

	WebBaseFragment current() {
		return (WebBaseFragment) moon.getCurrentFragment();
	}

	/** The page navigates to a link: the tab's WebViewClient gets it first. */
	static void pageOpens(WebBaseFragment tab, String url) {
		WebView web = tab.getWebView();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	static String url(WebBaseFragment tab) {
		return tab.getWebView().getUrl();
	}

	@Test
	public void eachTabOpensItsPageWithTheUsersToken() throws Exception {
		// The home tab's page gets the token after '?', since its URL has no query of its own.
		assertEquals(SITE + "/app/index.php?" + TOKEN, url(current()));
		assertTrue(url(tab(R.id.ibBottom02)).startsWith(SITE + "/app_moon/mylecture.php?" + TOKEN + "&order_no="));
		assertEquals(SITE + "/mobile/lecture_intro.php?" + TOKEN, url(tab(R.id.ibBottom04)));
		// The free-class tab loads the home page with lectureFree and isFirst=true; reaching it by
		// TabMove gives isFirst=false.
		assertEquals(SITE + "/app/index.php?from_idx=lectureFree&tab_name=lectureFree&isFirst=true&" + TOKEN, url(tab(R.id.ibBottom_freeclass)));
		assertEquals(SITE + "/app/index.php?" + TOKEN, url(tab(R.id.ibBottom01)));
	}

	@Test
	public void backForwardRefreshAndProgress() throws Exception {
		WebBaseFragment home = current();
		WebView web = home.getWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		View root = home.getView();
		// Robolectric's WebView keeps no history and reports no page events: the test plays the WebView there
		shadowOf(web).pushEntryToHistory(url(home));
		// A link on the site without a query gets '?' and the token, as the next assert shows.
		pageOpens(home, SITE + "/mobile/lecture_intro.php");
		assertEquals(SITE + "/mobile/lecture_intro.php?" + TOKEN, url(home));
		shadowOf(web).pushEntryToHistory(url(home));
		// While a page loads, the progress overlay and the navigation bar show; onPageFinished
		// hides only the progress.
		client.onPageStarted(web, url(home), null);
		assertTrue(root.findViewById(R.id.rlProgress).isShown());
		assertTrue(root.findViewById(R.id.rlNavigation).isShown());
		client.onPageFinished(web, url(home));
		assertFalse(root.findViewById(R.id.rlProgress).isShown());

		// Back and forward walk the two history entries pushed above, so the URL switches between
		// the home and intro pages.
		root.findViewById(R.id.ibWebViewGoBack).performClick();
		assertEquals(SITE + "/app/index.php?" + TOKEN, url(home));
		root.findViewById(R.id.ibWebViewGoForward).performClick();
		assertEquals(SITE + "/mobile/lecture_intro.php?" + TOKEN, url(home));
		// Once the page has finished loading, this button reloads it instead of cancelling.
		root.findViewById(R.id.ibWebViewCancelOrRefresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		pageOpens(home, "http://dictionary.test/search?q=ai"); // another site's link gets no token
		assertEquals("http://dictionary.test/search?q=ai", url(home));
	}

	@Test
	public void tabMoveOpensEachTab() throws Exception {
		// Extra parameters after tab_name go into the page query, e.g. home&from_idx=4 opens
		// HomeFragment at index.php?from_idx=4& followed by the token.
		String[][] moves = { // tab_name, screen, page
				{ "my_lec_list", "MyLectureFragment", "/app_main/my_lec_list.php?" },
				{ "home&from_idx=4", "HomeFragment", "/app_main/index.php?from_idx=4&" },
				{ "mylecture", "MyLectureFragment", "/app_main/mylecture.php?" },
				{ "home", "HomeFragment", "/app_main/index.php?" },
				{ "lecture_intro&idx=1&sub_idx=101", "ApplyLectureFragment", "/mobile/lecture_intro.php?idx=1&sub_idx=101&" },
				{ "lectureFree", "MyLectureFragment", "/app_main/index.php?from_idx=lectureFree&tab_name=lectureFree&isFirst=false&" } };
		for (String[] m : moves) {
			pageOpens(current(), "moonchina://TabMove?tab_name=" + m[0]);
			// The row's tab_name is the failure message, so a failing row names itself.
			assertEquals(m[0], m[1], current().getClass().getSimpleName());
			assertEquals(m[0], SITE + m[2] + TOKEN, url(current()));
		}
		// The download box is not web-based, so this check uses getCurrentFragment directly
		// instead of current(), whose cast would fail.
		pageOpens(current(), "moonchina://TabMove?tab_name=download");
		assertTrue(moon.getCurrentFragment() instanceof DownloadBoxFragment);
	}

	@Test
	public void lectureListViewOpensTheVideoListOrSaysThereIsNone() throws Exception {
		final WebBaseFragment my = tab(R.id.ibBottom02);
		// An idx the server gives no video information for shows the progress view, then a message
		// dialog, then hides the progress.
		pageOpens(my, "moonchina://LectureListView?idx=91%2001");
		assertTrue(my.getProgressView().isShown());
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		}));
		assertEquals("VOD 정보를 가져올 수 없습니다.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertFalse(my.getProgressView().isShown());

		// A known idx opens the native video list once the server has answered.
		pageOpens(my, "moonchina://LectureListView?idx=5001");
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return moon.getCurrentFragment() instanceof MyLectureVideoListFragment;
			}
		}));
	}

	@Test
	public void lectureDeleteTokenUpdateAndLogout() throws Exception {
		WebBaseFragment home = current();
		// lecture_del loads the decoded url param in the same tab; that URL already has a query,
		// so the token follows '&'.
		pageOpens(home, "moonchina://AppControl?mode=lecture_del&url=" + URLEncoder.encode(SITE + "/app_main/my_lec_list.php?del_idx=5002", "UTF-8"));
		assertEquals(SITE + "/app_main/my_lec_list.php?del_idx=5002&" + TOKEN, url(home));

		// TokenUpdate stores the token with both encoding layers removed and loads the URL param
		// as it is, with no token added.
		pageOpens(home, "moonchina://TokenUpdate?token_user=1lEe4Rt%252F8bYp3v%253D%253D&URL=" + URLEncoder.encode(SITE + "/mobile/mypage.php", "UTF-8"));
		assertEquals("1lEe4Rt/8bYp3v==", pref.get("userToken", ""));
		assertEquals(SITE + "/mobile/mypage.php", url(home));

		// LogoutSuccess clears the token and id, shows the login menu entry and puts the all-pass
		// picture back on the action-bar button.
		pageOpens(home, "moonchina://LogoutSuccess?URL=" + URLEncoder.encode(SITE + "/app/index.php", "UTF-8"));
		assertEquals("", pref.get("userToken", ""));
		assertEquals("NO", UserInformation.getUserID());
		assertEquals(SITE + "/app/index.php", url(current()));
		assertEquals(View.VISIBLE, moon.findViewById(R.id.menu_1_login).getVisibility());
		ImageButton allPass = (ImageButton) moon.getActionBar().getCustomView().findViewById(R.id.ibAllPass);
		assertEquals(R.drawable.ph_allpass, shadowOf(allPass.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void myLecturesDeleteModeAndRhythmButton() throws Exception {
		WebBaseFragment my = tab(R.id.ibBottom02);
		View trash = moon.getTrashButton(), ok = moon.getDeleteOkButton(), cancel = moon.getDeleteCancelButton();
		View rhythm = moon.getActionBar().getCustomView().findViewById(R.id.ibAllPass);
		// Once the lecture page has finished, the action-bar button shows the rhythm picture for a
		// lifetime member, and tapping it opens the rhythm tab on another site.
		shadowOf(my.getWebView()).getWebViewClient().onPageFinished(my.getWebView(), url(my));
		assertTrue(rhythm.isShown()); // lifetime member
		assertEquals(R.drawable.ph_rhythm, shadowOf(((ImageButton) rhythm).getDrawable()).getCreatedFromResId());
		rhythm.performClick();
		assertTrue(current() instanceof ApplyLectureFragment);
		assertTrue(url(current()).startsWith("http://www.study.example/app_moon/?from_idx=rhythm_tab&"));

		my = tab(R.id.ibBottom02);
		WebView web = my.getWebView();
		// On the lecture-list page, finishing the load swaps the rhythm button for the trash
		// button.
		pageOpens(my, "moonchina://TabMove?tab_name=my_lec_list");
		shadowOf(web).getWebViewClient().onPageFinished(web, url(my));
		assertTrue(trash.isShown() && !rhythm.isShown());
		// Each delete-mode button only calls a JavaScript function of the page, read back as the
		// last loaded URL.
		trash.performClick();
		assertEquals("javascript:app_lecture_del()", shadowOf(web).getLastLoadedUrl());
		assertTrue(ok.isShown() && cancel.isShown() && !trash.isShown());
		ok.performClick();
		assertEquals("javascript:app_lecture_del_process()", shadowOf(web).getLastLoadedUrl());
		// Back in delete mode cancels it through the page and brings back the trash button instead
		// of leaving the screen.
		moon.onBackPressed();
		assertEquals("javascript:app_lecture_del_cancel()", shadowOf(web).getLastLoadedUrl());
		assertTrue(trash.isShown() && !ok.isShown());
	}

	/**
	 * Mobile becomes the only and active network; Wi-Fi is removed so it cannot count as
	 * connected. CONNECTED maps to a connected detailed state, any other state to disconnected.
	 */
	void network(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) moon.getSystemService(ConnectivityManager.class);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, state);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(mobile);
	}

	@Test
	public void offlineShowsTheNetworkErrorOverlay() throws Exception {
		network(NetworkInfo.State.DISCONNECTED);
		// The connectivity broadcast plus draining the looper is what brings up the error overlay.
		moon.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		View retry = moon.findViewById(R.id.btn_NetworkError_Again);
		assertTrue(retry.isShown());
		// Retrying while still offline shows a toast and leaves the overlay up.
		retry.performClick();
		assertEquals(moon.getString(R.string.msg_disconnected_network), ShadowToast.getTextOfLatestToast());
		assertTrue(retry.isShown());

		moon.findViewById(R.id.btn_NetworkError_download).performClick();
		assertTrue(moon.getCurrentFragment() instanceof DownloadBoxFragment);
		// Back on the home tab, the overlay's buttons are found again for the next step.
		tab(R.id.ibBottom01);
		moon.findViewById(R.id.btn_NetworkError_settings).performClick();
		assertTrue(moon.getCurrentFragment() instanceof SettingsFragment);
		tab(R.id.ibBottom01);

		// No broadcast is sent here: the retry button checks the network itself and hides the
		// overlay once connected.
		network(NetworkInfo.State.CONNECTED);
		retry = moon.findViewById(R.id.btn_NetworkError_Again);
		retry.performClick();
		assertFalse(retry.isShown());
	}

	@Test
	public void homeAsksOnceForPush() throws Exception {
		// With the flag cleared, the relaunched app asks on the home screen whether to allow push.
		pref.put("isPushAllowDialogShowed", false);
		moon = AppTestSupport.launchApp();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("'한빛 어학원'에서 푸시 알림을 보내고자 합니다.", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pref.get("isAppPush", false));
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The local flag is set on the click; the server-value flag only after the
				// registration request is answered.
				return pref.get("isAppPush_ServerValue", false); // the server took the registration
			}
		}));
		String sent = SchoolServer.requests().toString();
		assertTrue(sent, sent.contains("GET /app/ajax_app.php?reg_id=") && sent.contains("&token_user=1kIm7Qx%2F2aTz9w%3D%3D&push_yn=Y"));
		tab(R.id.ibBottom02);
		tab(R.id.ibBottom01);
		// The same dialog is still the latest after switching tabs, so returning home does not ask
		// again.
		assertSame(ask, ShadowDialog.getLatestDialog());
	}
}
