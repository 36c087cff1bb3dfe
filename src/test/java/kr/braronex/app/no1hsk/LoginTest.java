package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.stub.SchoolServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Login through the site's page and the one-device binding: each answer of json_mem_info mode=login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	MoonActivity moon;
	KPsSharedPreferences pref;
	/**
	 * The newest dialog the test has already handled; nextDialog compares against it by identity.
	 */
	Dialog lastDialog;

	@Before
	public void start() throws Exception {
		SchoolServer.start(80); // fresh device bindings for each case
		// "NO" is the logged-out user ID; assertLoggedOut expects it back after every logout.
		UserInformation.setUserID("NO");
		moon = AppTestSupport.launchApp();
		// The opt-in dialog becomes the baseline, so the first nextDialog call skips it.
		lastDialog = ShadowDialog.getLatestDialog();
		lastDialog.dismiss(); // the push opt-in
		pref = new KPsSharedPreferences(moon);
	}

	@AfterClass
	public static void stopServer() {
		SchoolServer.stop();
	}

	/** The login page's form: POSTs id and password to login.php, whose answer sends the page on to a moonchina:// link. */
	static String submitLogin(String id, String pw) throws Exception {
		// setDoOutput turns the request into a POST. id and pw are joined without URL encoding, so
		// they must hold no '&', '=' or '+'.
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.lecture-site.example/mobile/login.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) {
			o.write(("id=" + id + "&password=" + pw).getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			// The pattern captures the href value up to its closing quote. If the answer holds no
			// LoginSuccess link, the assertion fails the test instead of returning null.
			Matcher m = Pattern.compile("href=\"(moonchina://LoginSuccess[^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
			assertTrue(m.find());
			return m.group(1);
		}
	}

	/** Opens the login page from the menu and signs in there as the user. */
	void logInFromMenu(String id, String pw) throws Exception {
		moon.findViewById(R.id.menu_1_login).performClick();
		WebView web = ((WebBaseFragment) moon.getCurrentFragment()).getWebView();
		assertTrue(web.getUrl().startsWith("http://www.study.example/mobile/login.php?"));
		// The login page itself is never loaded; only its resulting link reaches the app's
		// WebViewClient.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submitLogin(id, pw));
	}

	/** The next dialog the app shows after the last one seen. */
	AlertDialog nextDialog() throws Exception {
		// A dialog counts only if it is a different object from lastDialog and is showing.
		// Advancing lastDialog afterwards makes successive calls return successive dialogs.
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != lastDialog && d.isShowing();
			}
		}));
		lastDialog = ShadowDialog.getLatestDialog();
		return (AlertDialog) lastDialog;
	}

	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posted before the test checks any state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitForLogout() throws Exception {
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Logout is detected by userToken becoming empty; a missing key also reads as "".
				return pref.get("userToken", "").isEmpty();
			}
		}));
	}

	/** The member API calls made so far, as their modes. */
	static List<String> memberModes() {
		List<String> modes = new ArrayList<String>();
		for (String r : SchoolServer.requests())
			if (r.startsWith("GET /mobile/json_mem_info.php?mode="))
				modes.add(r.substring(35, r.indexOf('&')));
		return modes;
	}

	/**
	 * A logout must clear the stored token, reset the user ID, and bring back the login menu
	 * entry.
	 */
	void assertLoggedOut() {
		assertEquals("", pref.get("userToken", ""));
		assertEquals("NO", UserInformation.getUserID());
		assertEquals(View.VISIBLE, moon.findViewById(R.id.menu_1_login).getVisibility());
	}

	@Test
	public void firstLoginFromSettingsBindsThisDeviceAndReturnsToSettings() throws Exception {
		moon.findViewById(R.id.menu_7_Setting).performClick();
		((Switch) moon.findViewById(R.id.swLogin)).setChecked(true);
		AutoPopWhenLoginFragment login = (AutoPopWhenLoginFragment) moon.getCurrentFragment();
		WebView web = login.getWebView();
		assertTrue(web.getUrl().startsWith("http://www.lecture-site.example/mobile/login.php?token_user="));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submitLogin("hsk_kim", "kim1234"));

		// The first dialog after login is the binding prompt; pressing positive agrees to bind
		// this device.
		AlertDialog bind = nextDialog();
		assertEquals("해당 기기에서 로그인 하면 다른 기기에서 로그인이 불가능합니다.", shadowOf(bind).getMessage());
		press(bind, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return moon.getCurrentFragment() instanceof SettingsFragment;
			}
		}));
		assertTrue(moon.getCurrentFragment().isResumed()); // its login switch, restored on, opened no second login page
		// The server is asked to log in, then to bind through appcode_insert after the positive
		// press, and then for member info.
		assertEquals(List.of("login", "appcode_insert", "mem_info"), memberModes());
		// The token is stored as the server sent it, unencoded; only requests carry its %2F and
		// %3D form.
		assertEquals("1kIm7Qx/2aTz9w==", pref.get("userToken", ""));
		assertEquals("hsk_kim", pref.getUserID());
		assertEquals("김하나", pref.getUserName());
		assertTrue(pref.getIsLifeTime());
		assertEquals("hsk_kim", UserInformation.getUserID());
		assertEquals(View.VISIBLE, moon.findViewById(R.id.menu_1_logout).getVisibility());
		assertTrue(((Switch) moon.findViewById(R.id.swLogin)).isChecked());
	}

	@Test
	public void aDeviceBoundBeforeLogsInWithoutAsking() throws Exception {
		// the school has this device on record for hsk_kim already
		new URL("http://www.lecture-site.example/mobile/json_mem_info.php?mode=appcode_insert&token_user=1kIm7Qx%2F2aTz9w%3D%3D&app_code="
				+ KPsUtils.getDeviceID(moon)).openStream().close();
		// Because the device is already on record, no dialog is expected, so the test waits on the
		// user ID instead of nextDialog.
		logInFromMenu("hsk_kim", "kim1234");
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "hsk_kim".equals(UserInformation.getUserID());
			}
		}));
		// appcode_insert comes first here because the test issued it itself before logging in.
		assertEquals(List.of("appcode_insert", "login", "mem_info"), memberModes());
		assertEquals("hsk_kim", pref.getUserID());
		// The token is encoded twice in this URL: "/" becomes %2F, then %252F; "=" becomes %3D,
		// then %253D.
		assertEquals("http://www.lecture-site.example/app/index.php?token_user=1kIm7Qx%252F2aTz9w%253D%253D",
				((WebBaseFragment) moon.getCurrentFragment()).getWebView().getUrl());
	}

	@Test
	public void refusingToBindThisDeviceLogsOut() throws Exception {
		logInFromMenu("hsk_choi", "choi1234"); // a token with "+", which must reach the server as the app encoded it
		// The negative answer declines binding; the app must then report appcode_deny and log out.
		press(nextDialog(), DialogInterface.BUTTON_NEGATIVE);
		waitForLogout();
		assertEquals(List.of("login", "appcode_deny"), memberModes());
		// In the exact request, "+" must arrive as %2B and "/" as %2F. A bare "+" would be read by
		// the server as a space.
		assertTrue(SchoolServer.requests().contains("GET /mobile/json_mem_info.php?mode=appcode_deny&token_user=7bArC%2FcHoi%2BTk%3D%3D"));
		assertLoggedOut();
		assertFalse(pref.getIsLifeTime());
	}

	@Test
	public void anAccountBoundToAnotherDeviceIsRefused() throws Exception {
		logInFromMenu("hsk_lee", "lee1234");
		AlertDialog refused = nextDialog();
		assertEquals("다른 기기에 아이디가 등록되어있어서 로그인 할 수 없습니다.\n고객센터에 문의해주세요.", shadowOf(refused).getMessage());
		// This account skips the binding prompt; acknowledging the refusal is expected to trigger
		// a logout call.
		press(refused, DialogInterface.BUTTON_POSITIVE);
		waitForLogout();
		assertEquals(List.of("login", "logout"), memberModes());
		assertLoggedOut();
	}

	@Test
	public void anExpiredAccountCannotBindThisDeviceAndIsLoggedOut() throws Exception {
		logInFromMenu("hsk_park", "park1234");
		press(nextDialog(), DialogInterface.BUTTON_POSITIVE); // bind this device
		// Binding is attempted, but the server's appcode_insert answer fails, so a second dialog
		// follows.
		AlertDialog failed = nextDialog();
		assertEquals("기타사유로 로그인할 수 없습니다.\n고객센터에 문의해주세요.", shadowOf(failed).getMessage());
		press(failed, DialogInterface.BUTTON_POSITIVE);
		waitForLogout();
		assertEquals(List.of("login", "appcode_insert", "logout"), memberModes());
		assertLoggedOut();
		// The stored user name is cleared as well, not only the token.
		assertEquals("", pref.getUserName());
	}
}
