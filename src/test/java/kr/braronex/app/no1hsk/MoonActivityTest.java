/*
 * Starts MoonActivity with intents built the way the splash, the widget and link pushes build
 * them, then checks the current fragment and which bottom tab is drawn selected. A tab counts as
 * selected when its ImageButton's drawable was created from the matching "_up" resource. setUp
 * marks the push dialog as already shown, so only the test that resets the flag sees it. One test
 * swaps the stub server on port 80 for a bare server answering "{}" and restarts the stub
 * afterwards.
 */
package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.stub.SchoolServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** MoonActivity: where its start intents (splash, widget, push link) lead, the back key, push registration over https. */
@RunWith(RobolectricTestRunner.class)
public class MoonActivityTest {
	/**
	 * Prefix of the widget's broadcast actions; widget() appends the action name.
	 */
	static final String W = "kr.braronex.app.widget.";
	/**
	 * TABS and TABS_UP are parallel: index i pairs a tab button with its selected drawable.
	 */
	static final int[] TABS = { R.id.ibBottom01, R.id.ibBottom02, R.id.ibBottom03, R.id.ibBottom04 };
	static final int[] TABS_UP = { R.drawable.btn_bottom01_up, R.drawable.btn_bottom02_up, R.drawable.btn_bottom03_up, R.drawable.btn_bottom04_up };

	Application app;
	KPsSharedPreferences pref;

	@ClassRule
	public static final ExternalResource server = AppTestSupport.schoolServer();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = new KPsSharedPreferences(app);
		pref.put("isPushAllowDialogShowed", true);
	}

	/** As SplashScreenActivity's mRunnable starts MoonActivity. */
	Intent splash() {
		Intent intent = new Intent(app, MoonActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putString("sender", "SplashScreenActivity");
		intent.putExtras(bundle);
		return intent;
	}

	/** What the widget starts when its button broadcasts the action. */
	Intent widget(String action) {
		// onReceive is called directly, and the activity it started is taken from the
		// application's shadow.
		new WidgetActivity().onReceive(app, new Intent(W + action));
		return shadowOf(app).getNextStartedActivity();
	}

	/** As GCMIntentService.generateNotification builds the tap intent of a link push. */
	Intent push(String link, String target) {
		Intent intent = new Intent(app, MoonActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(link));
		intent.putExtra("target", target);
		return intent;
	}

	static MoonActivity start(Intent intent) {
		// setup() drives the activity through create, start and resume, so fragments are attached
		// before the test asserts.
		return Robolectric.buildActivity(MoonActivity.class, intent).setup().get();
	}

	/** Index of the bottom tab drawn selected, -1 for none. */
	static int selectedTab(MoonActivity activity) {
		// The first tab drawn with its "_up" drawable wins. The casts assume every TABS entry is
		// an ImageButton.
		for (int i = 0; i < TABS.length; i++)
			if (shadowOf(((ImageButton) activity.findViewById(TABS[i])).getDrawable()).getCreatedFromResId() == TABS_UP[i])
				return i;
		return -1;
	}

	@Test
	public void splashOpensHomeOrMyLectures() {
		MoonActivity home = start(splash());
		assertTrue(home.getCurrentFragment() instanceof HomeFragment);
		assertEquals(0, selectedTab(home));

		// With isGoMyClass set, the same splash intent leads to My lectures on tab 1 instead of
		// Home on tab 0.
		pref.put("isGoMyClass", true);
		MoonActivity myClass = start(splash());
		assertTrue(myClass.getCurrentFragment() instanceof MyLectureFragment);
		assertEquals(1, selectedTab(myClass));
	}

	@Test
	public void aVersionReplyWithoutTheVersionStillLeadsToTheMainScreen() throws Exception {
		SchoolServer.stop();
		// The stub is stopped first to free port 80. The bare server's "{}" has no version field,
		// so the splash's version check gets nothing to compare.
		HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		bare.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = "{}".getBytes();
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		bare.start();
		try {
			SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
			splash.findViewById(R.id.btn_permission_next).performClick();
			assertEquals(MoonActivity.class.getName(), AppTestSupport.nextStarted(splash).getComponent().getClassName());
		} finally {
			bare.stop(0);
			// The stub is restarted so later tests in this class still find it, whether or not the
			// assertion passed.
			SchoolServer.start(80);
		}
	}

	@Test
	public void widgetButtonsOpenTheirScreens() {
		// ACTION_SETTING is checked on a fresh activity; the remaining actions reuse this
		// controller.
		ActivityController<MoonActivity> controller = Robolectric.buildActivity(MoonActivity.class, widget("ACTION_SETTING")).setup();
		assertTrue("ACTION_SETTING", controller.get().getCurrentFragment() instanceof SettingsFragment);

		// MoonActivity already on top: the widget's SINGLE_TOP intents arrive in onNewIntent
		String[] actions = { "ACTION_MY_LECTURE", "ACTION_APPLY_LECTURE", "ACTION_HOME" };
		Class<?>[] screens = { MyLectureFragment.class, ApplyLectureFragment.class, HomeFragment.class };
		// Expected tab per action, in the same order as actions and screens.
		int[] tabs = { 1, 3, 0 };
		for (int i = 0; i < actions.length; i++) {
			controller.newIntent(widget(actions[i]));
			assertEquals(actions[i], screens[i], controller.get().getCurrentFragment().getClass());
			assertEquals(actions[i], tabs[i], selectedTab(controller.get()));
		}

		// Search gets its own activity, and only its default URL's host is checked.
		BaseFragment search = start(widget("ACTION_SEARCH")).getCurrentFragment();
		assertTrue("ACTION_SEARCH", search instanceof EtcLinkFragment);
		assertTrue("ACTION_SEARCH", ((EtcLinkFragment) search).getDefaultUrl().contains("m.cndic.naver.com"));
	}

	@Test
	public void widgetPreviewReopensLastLecture() throws Exception {
		// a lecture hsk_lee downloaded, as DownloadService records it
		pref.put("userID", "hsk_lee");
		pref.put("userToken", "1lEe4Rt/8bYp3v==");
		// The row is inserted straight into the app's vod table, so the preview has a downloaded
		// lecture to reopen.
		SQLiteDatabase db = new MoonDatabaseHelper(app).getWritableDatabase();
		ContentValues row = new ContentValues();
		// columns and values are parallel, 16 entries each, and every value is put as a string.
		String[] columns = { "user_id", "cate", "cate_kor", "lec_no", "lec_title", "period", "vod_no", "vod_title", "vod_time",
				"file_name", "gang_no", "order_no", "is_rhythm", "save_path", "lec_sum", "down_flag" };
		String[] values = { "hsk_lee", "1", "HSK 1급", "101", "HSK 1급 한 번에 끝내기", "30", "1", "1강", "10:00",
				"101_1.mp4", "1", "20240102-0003", "0", app.getFilesDir() + "/101_1.mp4", "", "1" };
		for (int i = 0; i < columns.length; i++)
			row.put(columns[i], values[i]);
		db.insert("vod", null, row);
		db.close();

		// With LastViewType set to download, ACTION_PREVIEW opens the download list for
		// LastViewLecNo.
		pref.put("LastViewType", "download");
		pref.put("LastViewLecNo", "101");
		assertTrue("download", start(widget("ACTION_PREVIEW")).getCurrentFragment() instanceof DownloadVideoListFragment);

		// The streaming preview needs the server's lecture_list_view answer for LastViewVodIdx, so
		// the fragment is awaited.
		pref.put("LastViewType", "streaming");
		pref.put("LastViewVodIdx", "5003");
		final MoonActivity streaming = start(widget("ACTION_PREVIEW"));
		assertTrue("streaming", AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return streaming.getCurrentFragment() instanceof MyLectureVideoListFragment;
			}
		}));
		assertTrue(SchoolServer.requests().toString().contains("mode=lecture_list_view&idx=5003"));
	}

	@Test
	public void pushLinkOpensInAppOrInViewer() throws Exception {
		String link = "http://www.lecture-site.example/app_moon/notice.php?idx=7";
		// The target "APP" opens the link inside the app; "WEB" hands it to an ACTION_VIEW intent
		// and leaves Home current.
		BaseFragment inApp = start(push(link, "APP")).getCurrentFragment();
		assertTrue("APP", inApp instanceof EtcLinkFragment);
		assertEquals("APP", link, ((EtcLinkFragment) inApp).getDefaultUrl());

		MoonActivity web = start(push(link, "WEB"));
		Intent viewer = AppTestSupport.nextStarted(web);
		assertEquals("WEB", Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("WEB", Uri.parse(link), viewer.getData());
		assertTrue("WEB", web.getCurrentFragment() instanceof HomeFragment);
	}

	@Test
	public void backKeyClosesDeleteModeGoesBackInPageThenTabThenAsksToExit() {
		MoonActivity activity = start(splash());
		activity.findViewById(R.id.ibBottom02).performClick();
		// The trash button on My lectures turns on delete mode, and the delete-cancel button shows
		// it.
		activity.getTrashButton().performClick();
		assertEquals(View.VISIBLE, activity.getDeleteCancelButton().getVisibility());

		activity.onBackPressed();
		assertEquals("delete mode", View.GONE, activity.getDeleteCancelButton().getVisibility());
		assertTrue("delete mode", activity.getCurrentFragment() instanceof MyLectureFragment);

		activity.onBackPressed();
		assertTrue("back stack", activity.getCurrentFragment() instanceof HomeFragment);
		assertEquals("back stack", 0, selectedTab(activity));

		HomeFragment home = (HomeFragment) activity.getCurrentFragment();
		String first = home.getWebView().getUrl();
		// Two history entries give the Home WebView a page to go back to, so the third back press
		// stays on the same fragment.
		shadowOf(home.getWebView()).pushEntryToHistory(first);
		shadowOf(home.getWebView()).pushEntryToHistory("http://www.lecture-site.example/app_moon/notice.php");
		activity.onBackPressed();
		assertEquals("web back", first, home.getWebView().getUrl());
		assertTrue("web back", activity.getCurrentFragment() == home);

		// With nothing left to undo, back asks before exiting, and only the positive answer
		// finishes the activity.
		activity.onBackPressed();
		AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue("exit", exit.isShowing());
		assertFalse("exit", activity.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("exit", activity.isFinishing());
	}

	@Test
	public void pushOptInRegistersOnServerOverHttps() throws Exception {
		// Clearing the flag makes the opt-in dialog appear on start. GCM_Mail is stored already
		// percent-encoded.
		pref.put("isPushAllowDialogShowed", false);
		pref.put("userID", "hsk_kim");
		pref.put("userToken", "1kIm7Qx/2aTz9w==");
		pref.put("GCM_Mail", "hana.kim%40gmail.com");
		start(splash());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The stored server value turns true only after registration completes, so it marks the
		// end of the request.
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pref.get("isAppPush_ServerValue", false);
			}
		}));
		String requests = SchoolServer.requests().toString();
		assertTrue(requests, requests.contains("GET /app/ajax_app.php?reg_id="));
		// The token is sent URL-encoded, with "/" as %2F and "=" as %3D.
		assertTrue(requests, requests.contains("token_user=1kIm7Qx%2F2aTz9w%3D%3D&push_yn=Y"));
	}
}
