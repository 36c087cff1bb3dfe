/*
 * Robolectric tests that drive the older screens against the school server rule and check what
 * they leave behind: started intents, posted notifications, scheduled alarms, dialogs, WebView
 * loads and the server's request log. Each test builds its screens through Robolectric
 * controllers, clicks real views, and reads results through shadows. Anything that arrives
 * asynchronously is polled with AppTestSupport.waitFor. The long member test runs in a fixed order
 * because its steps share state: the static UserInformation login, an encrypted video file, and
 * the app's SQLite vod and play-time tables.
 */
package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import kr.braronex.app.no1hsk.data.DeviceData;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.network.NotificationReceiver;
import kr.braronex.app.no1hsk.oldsrc.ApplyLectureWebViewFragment;
import kr.braronex.app.no1hsk.oldsrc.DownloadService;
import kr.braronex.app.no1hsk.oldsrc.DownloadedActivity;
import kr.braronex.app.no1hsk.oldsrc.DownloadedList1Activity;
import kr.braronex.app.no1hsk.oldsrc.DownloadedList2Activity;
import kr.braronex.app.no1hsk.oldsrc.FreeLectureWebViewFragment;
import kr.braronex.app.no1hsk.oldsrc.LoginActivity;
import kr.braronex.app.no1hsk.oldsrc.LoginWebViewFragment;
import kr.braronex.app.no1hsk.oldsrc.MainActivity;
import kr.braronex.app.no1hsk.oldsrc.MyClassActivity;
import kr.braronex.app.no1hsk.oldsrc.MyClassList1Activity;
import kr.braronex.app.no1hsk.oldsrc.MyClassList2Activity;
import kr.braronex.app.no1hsk.oldsrc.MylectureWebViewFragment;
import kr.braronex.app.no1hsk.oldsrc.NotificationActivity;
import kr.braronex.app.no1hsk.oldsrc.SettingActivity;
import kr.braronex.app.no1hsk.oldsrc.WebViewContainedFragment;
import kr.braronex.app.no1hsk.oldsrc.WebViewFragment;
import kr.braronex.app.no1hsk.player.VideoPlayerActivity;
import kr.braronex.app.no1hsk.service.NotificationService;
import kr.braronex.stub.SchoolServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older screens: the word notification path, MainActivity's tabs, and the activity-era lecture room and download box. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
	/**
	 * A class rule wraps the whole class, so one server is set up before the first test and torn
	 * down after the last, and its request log keeps growing across tests.
	 */
	@ClassRule
	public static final ExternalResource server = AppTestSupport.schoolServer();

	@Test
	public void notificationServiceShowsWordAndItsNotificationOpensMainActivity() {
		// Creating the service is enough to start the word screen; the shadow records that start
		// so it can be read here without running it.
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		Intent toWord = shadowOf(service).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), toWord.getComponent().getClassName());

		NotificationActivity word = Robolectric.buildActivity(NotificationActivity.class, toWord).setup().get();
		assertEquals("爱", ((TextView) word.findViewById(R.id.tv_word)).getText().toString());
		assertEquals("사랑하다", ((TextView) word.findViewById(R.id.tv_mean)).getText().toString());

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The word notification is expected under id 0.
		Notification posted = shadowOf(manager).getNotification(0);
		// getSavedIntent reads the intent inside the PendingIntent without sending it, so the
		// tap's target can be checked and then launched by hand.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		// Launching with that exact intent reproduces a tap on the notification.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		assertTrue(main.getCurrentFragment() instanceof LoginWebViewFragment);
	}

	@Test
	public void mainActivityClosedWithWordPushSetsTheWordAlarmAtTheSavedHour() {
		// word push at 18시 in Settings (an hour, not an index into a table); the screen's first start, whose home tab was never shown
		KPsSharedPreferences pref = new KPsSharedPreferences(RuntimeEnvironment.getApplication());
		pref.put("isWordPush", true);
		pref.put("NotificationTime", 18);
		// The alarm is set while the screen is destroyed, so the activity is created and then torn
		// down without any tab click.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The trigger time is read in GMT+09:00, so the check is that the alarm fires at hour 18
		// in that zone and not in the test machine's zone.
		Calendar at = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void mainActivityBottomTabsAndMenuSwitchFragments() {
		// After setup the home tab is current; each click below swaps the fragment, and
		// getCurrentFragment shows which one is now on screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ibBottom02).performClick();
		assertTrue(main.getCurrentFragment() instanceof MylectureWebViewFragment);
		main.findViewById(R.id.ibBottom04).performClick();
		assertTrue(main.getCurrentFragment() instanceof ApplyLectureWebViewFragment);
		main.findViewById(R.id.ibBottom_freeclass).performClick();
		// An exact class comparison is used here, so a subclass of FreeLectureWebViewFragment
		// would fail this check.
		assertEquals(FreeLectureWebViewFragment.class, main.getCurrentFragment().getClass());
		main.findViewById(R.id.ibBottom01).performClick();
		assertTrue(main.getCurrentFragment() instanceof WebViewFragment);
		main.findViewById(R.id.menu_1_login).performClick();
		assertTrue(main.getCurrentFragment() instanceof LoginWebViewFragment);
		// a menu page, another tab, then the next menu page
		main.findViewById(R.id.menu_8_notice).performClick();
		main.findViewById(R.id.ibBottom02).performClick();
		main.findViewById(R.id.menu_12_customer).performClick();
		assertTrue(main.getCurrentFragment() instanceof WebViewFragment);
		// logging out there sends the stored token encoded once
		new KPsSharedPreferences(main).put("userToken", "1kIm7Qx/2aTz9w==");
		main.findViewById(R.id.menu_1_logout).performClick();
		// Encoding once turns "/" into %2F and each "=" into %3D, so "1kIm7Qx/2aTz9w==" becomes
		// "1kIm7Qx%2F2aTz9w%3D%3D"; a second pass would leave %252F and %253D instead.
		assertEquals("http://www.chinese-lecture.example/mobile/logout_process.php?token_user=1kIm7Qx%2F2aTz9w%3D%3D",
				shadowOf(((WebViewFragment) main.getCurrentFragment()).mWebView).getLastLoadedUrl());
	}

	@Test
	public void oldWebTabsGiveTheTokenOnlyToTheSchoolOpenAnInstalledCardAppAndBindThisDevice() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String card = "intent://pay#Intent;scheme=ansimclick;package=com.example.card;end";
		ResolveInfo installed = new ResolveInfo();
		installed.activityInfo = new ActivityInfo();
		installed.activityInfo.packageName = "com.example.card";
		installed.activityInfo.name = "com.example.card.Pay";
		// Registering a resolver entry for the parsed intent is what makes the card app count as
		// installed when the page asks to open it.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(Intent.parseUri(card, Intent.URI_INTENT_SCHEME), installed);
		// The same three link checks run on both tabs, because each tab's fragment installs its
		// own WebViewClient.
		for (int tab : new int[] { R.id.ibBottom02, R.id.ibBottom_freeclass }) { // My lectures, Free lectures
			main.findViewById(tab).performClick();
			WebView web = ((WebViewContainedFragment) main.getCurrentFragment()).mWebView;
			WebViewClient client = shadowOf(web).getWebViewClient();
			// A site page is reloaded by the client with the member token added, which the next
			// line checks in the last loaded URL.
			client.shouldOverrideUrlLoading(web, "http://www.lecture-site.example/mobile/notice.php");
			assertTrue(shadowOf(web).getLastLoadedUrl().contains("token_user="));
			// The payment page must load exactly as given, with no token appended.
			client.shouldOverrideUrlLoading(web, "http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
			assertEquals("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp", shadowOf(web).getLastLoadedUrl());
			assertTrue(client.shouldOverrideUrlLoading(web, card));
			assertEquals("com.example.card", shadowOf(main).getNextStartedActivity().getPackage());
		}

		// the free-lecture page's login: this device is not bound yet, and the user binds it
		WebView web = ((WebViewContainedFragment) main.getCurrentFragment()).mWebView;
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "moonchina://LoginSuccess?token_user=1pArk9Ws%2F5cUo1m%3D%3D&URL=");
		// The binding warning appears asynchronously, so the test polls for a dialog with that
		// exact message.
		assertTrue(AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "해당 기기에서 로그인 하면 다른 기기에서 로그인이 불가능합니다.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog must make the app post an appcode_insert request to the server.
		assertTrue(AppTestSupport.waitFor(() -> SchoolServer.requests().toString().contains("mode=appcode_insert&app_code=")));
	}

	/**
	 * Waits until the list has an adapter with exactly count rows and returns the list; a
	 * different row count fails the assertion once waitFor gives up.
	 */
	static ListView list(Activity screen, int count) throws Exception {
		ListView lv = (ListView) screen.findViewById(R.id.lvList);
		assertTrue(AppTestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count));
		return lv;
	}

	/**
	 * Precondition: the device-registration dialog must be showing right after the login click,
	 * since the last line presses its positive button straight away.
	 */
	static void logIn(LoginActivity login, String id, String pw) {
		((EditText) login.findViewById(R.id.etID)).setText(id);
		((EditText) login.findViewById(R.id.etPW)).setText(pw);
		login.findViewById(R.id.ibLogin).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "로그인을 하게되면 기기가 등록되며, ..."
	}

	@Test
	public void memberWithOrdersThroughTheOldLectureRoomAndDownloadBox() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UserInformation.setUserID("NO");
		// The same login screen is used for both attempts, so the failed attempt has to leave it
		// open and usable.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, "hsk_kim", "kim0000");
		assertTrue(AppTestSupport.waitFor(() -> "아이디와 비밀번호가 일치하지 않습니다.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(UserInformation.isLogin());
		logIn(login, "hsk_kim", "kim1234");
		// A successful login finishes the screen, and that is the signal waited for here.
		assertTrue(AppTestSupport.waitFor(() -> login.isFinishing()));
		assertEquals("hsk_kim", UserInformation.getUserID());

		// the lecture room counts hsk_kim's orders by category: 5001 (HSK 1급) and 5002 (HSK 2급)
		ActivityController<MyClassActivity> roomScreen = Robolectric.buildActivity(MyClassActivity.class).create().start().postCreate(null).resume();
		roomScreen.get().findViewById(R.id.ibmyLec01).performClick(); // before its counts arrive
		MyClassActivity room = roomScreen.visible().get();
		// Waiting on badge 02 also covers badge 01: with one order in each of the first two
		// categories, both show "1" and the third stays empty.
		assertTrue(AppTestSupport.waitFor(() -> ((TextView) room.findViewById(R.id.tvMyLecBadge02)).getText().toString().equals("1")));
		assertEquals("1", ((TextView) room.findViewById(R.id.tvMyLecBadge01)).getText().toString());
		assertEquals("", ((TextView) room.findViewById(R.id.tvMyLecBadge03)).getText().toString());
		room.findViewById(R.id.ibmyLec01).performClick();
		// nextStarted returns the intent the room just started, so the list screen opens with
		// exactly what the app sent.
		MyClassList1Activity lectures = Robolectric.buildActivity(MyClassList1Activity.class, AppTestSupport.nextStarted(room)).setup().get();
		ListView lv = list(lectures, 1);
		assertEquals("HSK 1급 한 번에 끝내기", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvTitle)).getText().toString());

		// a video of lecture 101 (order 5001) downloaded earlier by the app, keyed by the lecture number, with the period of the time (30 days)
		File vod = new File(MoonCore.sVodStorage, "101_1.mp4.MS4");
		vod.getParentFile().mkdirs();
		// TMS4ECreateFile fills handle[0] with the open handle; three bytes are written, a footer
		// with the member id and the current epoch seconds is added, and the handle is closed.
		int[] handle = new int[1];
		TMS4Encrypt.TMS4ECreateFile(vod.getPath(), handle);
		TMS4Encrypt.TMS4EWriteFile(new byte[] { 1, 2, 3 }, 3, handle[0]);
		TMS4Encrypt.TMS4EMakeFooter(handle[0], 0, null, null, "hsk_kim", "", "", (int) (System.currentTimeMillis() / 1000), 31, 0, 7);
		TMS4Encrypt.TMS4ECloseHandle(handle[0]);
		// The vod row links the file to the member, category and lecture; period 30 is the value
		// the lecture check must overwrite.
		ContentValues row = new ContentValues();
		row.put("user_id", "hsk_kim");
		row.put("cate", "001");
		row.put("lec_no", "101");
		row.put("lec_title", "HSK 1급 한 번에 끝내기");
		row.put("period", 30);
		row.put("file_name", vod.getName());
		row.put("down_flag", 1);
		new MoonDatabaseHelper(app).getWritableDatabase().insert("vod", null, row);

		// entering the lecture checks the device and the order, whose period (90 days) renews the file's
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		ActivityController<MyClassList2Activity> videosScreen = Robolectric.buildActivity(MyClassList2Activity.class, AppTestSupport.nextStarted(lectures)).create();
		app.sendBroadcast(new Intent("kr.braronex.app.no1hsk.DELETE_ACTION")); // before its list arrives
		MyClassList2Activity videos = videosScreen.start().postCreate(null).resume().visible().get();
		DeviceData device = new DeviceData(app);
		int[] policy = new int[1];
		// The test expects status 0 when the policy is opened with this device's ID and MAC
		// address, and policy[0] then holds the handle passed to the next two calls.
		assertEquals(0, TMS4Encrypt.TMS4EReadPolicyEx(vod.getPath(), device.getDeviceID(), device.getMacAddress(), 0, policy));
		// The remaining time is divided down to whole days; an end 90 days and one hour away gives
		// (90×86400+3600)/86400 = 90.
		long days = (TMS4Encrypt.TMS4EGetEndTime(policy[0]) - System.currentTimeMillis() / 1000) / 86400;
		TMS4Encrypt.TMS4EReadPolicyClose(policy[0]);
		// Both 90 and 91 are accepted so that a one-day difference from truncation still passes;
		// the message shows the actual number of days.
		assertTrue(String.valueOf(days), days == 90 || days == 91);
		Cursor period = new MoonDatabaseHelper(app).getReadableDatabase().rawQuery("SELECT period FROM vod WHERE lec_no='101'", null);
		assertTrue(period.moveToFirst());
		// The stored period must match the renewed file, 90 and no longer 30.
		assertEquals(90, period.getInt(0));
		period.close();

		// its videos; the second one streams in the player
		lv = list(videos, 3);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.ibPlay).performClick();
		Intent play = AppTestSupport.nextStarted(videos);
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The player gets the streaming URL for video 2 of lecture 101, and the pipe-separated
		// extra string that the play-time log later sends.
		assertEquals("http://www.study.example/vod/101_2.mp4", play.getDataString());
		assertEquals("20240101-0001|101|1012", play.getStringExtra("extra_extra_data"));

		// the download box lists the lecture, and entering it checks the order again
		ActivityController<DownloadedActivity> boxScreen = Robolectric.buildActivity(DownloadedActivity.class).setup();
		DownloadedActivity box = boxScreen.get();
		// Badge 01 counts the single vod row in category 001 inserted above.
		assertEquals("1", ((TextView) box.findViewById(R.id.tvMyLecBadge01)).getText().toString());
		box.findViewById(R.id.ibmyLec01).performClick();
		DownloadedList1Activity downloaded = Robolectric.buildActivity(DownloadedList1Activity.class, AppTestSupport.nextStarted(box)).setup().get();
		lv = list(downloaded, 1);
		assertEquals("HSK 1급 한 번에 끝내기", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvTitle)).getText().toString());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals(DownloadedList2Activity.class.getName(), AppTestSupport.nextStarted(downloaded).getComponent().getClassName());

		// another category's video comes in and this lecture's are deleted elsewhere: back in the box, its badge is gone
		SQLiteDatabase db = new MoonDatabaseHelper(app).getWritableDatabase();
		row.put("cate", "002");
		row.put("lec_no", "201");
		db.insert("vod", null, row);
		db.delete("vod", "lec_no='101'", null);
		// The box recounts its badges on resume, so pausing and resuming picks up the database
		// changes.
		boxScreen.pause().resume();
		assertEquals(View.GONE, box.findViewById(R.id.tvMyLecBadge01).getVisibility());
		assertEquals("1", ((TextView) box.findViewById(R.id.tvMyLecBadge02)).getText().toString());
		// the old download service, restarted by the system after its process died, gets no intent
		Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);

		// settings send the play time saved offline
		MoonDatabaseHelper.saveLifeTime(app, 600, "20241201", 0, "20240101-0001|101|1011|offline");
		ActivityController<SettingActivity> settingsScreen = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity settings = settingsScreen.get();
		settings.findViewById(R.id.btn_send_life_time).performClick();
		// Saved rows are cleared only after a successful send, so an empty list means the send
		// went through.
		assertTrue(AppTestSupport.waitFor(() -> MoonDatabaseHelper.getSavedLifeTimeList(app).getCount() == 0));
		assertTrue(SchoolServer.requests().toString().contains("\"extra_data\":\"20240101-0001|101|1011|offline\""));

		// logging out there marks the member logged out, and the toggle stays off after a resume
		settings.findViewById(R.id.tbLogin).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.waitFor(() -> !UserInformation.isLogin()));
		// Resuming must read the logged-out state again and leave the toggle unchecked.
		settingsScreen.pause().resume();
		assertFalse(((ToggleButton) settings.findViewById(R.id.tbLogin)).isChecked());
	}
}
