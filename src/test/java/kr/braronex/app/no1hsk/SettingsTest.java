/*
 * Exercises MoonActivity's settings screen against the stub server: each switch's preference and
 * side effect, the word-alarm hour, the skip and speed pickers, the lifetime-member send and check
 * buttons, logout, deleting downloads, the version row and the device page. start seeds
 * preferences as a returning logged-in user, lifetime member or not, and launches the app;
 * openSettings then taps the side-menu entry. Dialog steps use dialog and press, and press drains
 * the main looper after clicking so the listener's work is done before asserting. asked polls the
 * server's request log, since network calls finish off the main thread.
 */
package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.Callable;

import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.service.LockScreenService;
import kr.braronex.stub.SchoolServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Settings: each switch and picker, the lifetime-member buttons, deleting downloads, the device page and the store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * All three fields are set by start, so every test calls start, directly or through
	 * openSettingsAsKim, before using them.
	 */
	MoonActivity moon;
	KPsSharedPreferences pref;
	Application app;

	@ClassRule
	public static final ExternalResource server = AppTestSupport.schoolServer();

	/** Starts the app with hsk_kim (lifetime member) or hsk_lee logged in on an earlier run. */
	void start(boolean kim) throws Exception {
		app = RuntimeEnvironment.getApplication();
		pref = new KPsSharedPreferences(app);
		pref.put("isPushAllowDialogShowed", true);
		// The last argument is the lifetime-member flag, which decides whether the lifetime
		// buttons work and which getIsLifeTime later returns.
		pref.login(kim ? "hsk_kim" : "hsk_lee", true, "pw", true, kim ? "김하나" : "이두리", kim);
		pref.put("userToken", kim ? "1kIm7Qx/2aTz9w==" : "1lEe4Rt/8bYp3v==");
		moon = AppTestSupport.launchApp();
	}

	void openSettings() {
		moon.findViewById(R.id.menu_7_Setting).performClick();
		assertTrue(moon.getCurrentFragment() instanceof SettingsFragment);
	}

	void openSettingsAsKim() throws Exception {
		start(true);
		openSettings();
	}

	/**
	 * The cast fails with ClassCastException if the id is not a Switch.
	 */
	Switch sw(int id) {
		return (Switch) moon.findViewById(id);
	}

	/**
	 * Runs the tasks posted to the main thread, such as those a dialog click leaves behind.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fails if the newest dialog was already dismissed, so a stale dialog from an earlier step
	 * cannot be clicked by mistake.
	 */
	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return (AlertDialog) d;
	}

	static void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Matches by prefix, so callers name only the method, path and the start of the query; it
	 * returns true as soon as any logged request matches.
	 */
	static boolean asked(final String request) throws Exception {
		return AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (String r : SchoolServer.requests())
					if (r.startsWith(request))
						return true;
				return false;
			}
		});
	}

	@Test
	public void switchesStoreTheirPrefsAndDoTheirWork() throws Exception {
		openSettingsAsKim();
		// Each setChecked fires the switch's listener, which writes the preference at once: the
		// asserts below read it without idling.
		sw(R.id.swIsUseData).setChecked(false);
		sw(R.id.swIsVodResume).setChecked(true);
		sw(R.id.swIsAutoHorizontalView).setChecked(true);
		sw(R.id.swIsGoMyClass).setChecked(true);
		assertFalse(pref.get("isUseData", true));
		assertTrue(pref.get("isVodContinue", false));
		assertTrue(pref.get("isAutoHorizontalView", false));
		assertTrue(pref.get("isGoMyClass", false));

		// Each call takes one intent off the queue, so once the loop ends the lock-screen switch's
		// service is the next one read.
		while (shadowOf(app).getNextStartedService() != null)
			; // the services the start-up started
		// Turning the switch on starts LockScreenService and turning it off stops it, besides
		// storing the flag.
		sw(R.id.swIsLockScreen).setChecked(true);
		assertTrue(pref.get("isLockScreen", false));
		assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		sw(R.id.swIsLockScreen).setChecked(false);
		assertFalse(pref.get("isLockScreen", true));
		assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		sw(R.id.swIsAppPush).setChecked(true);
		assertTrue(pref.get("isAppPush", false));
		// Turning push on sends the registration to the server; the request carries the token
		// URL-encoded once, '/' as %2F and '=' as %3D.
		assertTrue(asked("GET /app/ajax_app.php?reg_id="));
		assertTrue(SchoolServer.requests().toString().contains("token_user=1kIm7Qx%2F2aTz9w%3D%3D&push_yn=Y"));
	}

	@Test
	public void wordPushHourSetsTheDailyAlarm() throws Exception {
		openSettingsAsKim();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Turning the switch on opens the hour list; the preferences and the alarm are only set
		// once an hour is picked.
		sw(R.id.swIsWordPush).setChecked(true);
		shadowOf(dialog()).clickOnItem(3); // 9시
		idle();
		assertEquals(9, pref.get("NotificationTime", -1));
		assertTrue(pref.get("isWordPush", false));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		// The trigger lies after now, so the alarm is for the next 9:00, today or tomorrow, and it
		// wakes the device to reach AlarmReceiver.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		sw(R.id.swIsWordPush).setChecked(false);
		assertFalse(pref.get("isWordPush", true));
		sw(R.id.swIsWordPush).setChecked(true);
		dialog().cancel(); // no hour chosen: the switch goes back off and the alarm is cancelled
		idle();
		assertFalse(sw(R.id.swIsWordPush).isChecked());
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void pickersStoreSkipAndSpeed() throws Exception {
		openSettingsAsKim();
		TextView skip = (TextView) moon.findViewById(R.id.tvVodSkipSelect);
		TextView speed = (TextView) moon.findViewById(R.id.tvVodSpeedSelect);
		// Before any choice the labels show the defaults, 5 seconds and 1.0x.
		assertEquals("5초 >", skip.getText().toString());
		assertEquals("1.0배속 >", speed.getText().toString());
		skip.performClick();
		shadowOf(dialog()).clickOnItem(2);
		speed.performClick();
		shadowOf(dialog()).clickOnItem(3);
		// Item 2 stores 15 seconds; item 3 of the speed list stores 40, which the label shows as
		// 1.2x, so the stored speed is not the multiplier itself.
		assertEquals(15, pref.get("vodSkipSec", 5));
		assertEquals(40, pref.get("vodSpeed", 0));
		assertEquals("15초 >", skip.getText().toString());
		assertEquals("1.2배속 >", speed.getText().toString());
	}

	@Test
	public void lifetimeMemberChecksAndSendsSavedPlayTime() throws Exception {
		openSettingsAsKim();
		// Two saved play-time rows; the send button must send both in one POST and then clear
		// them.
		MoonDatabaseHelper.saveLifeTime(app, 125, "20240301", 0, "5001|101|1011|offline");
		MoonDatabaseHelper.saveLifeTime(app, 60, "20240302", 0, "5001|101|1012|offline");
		moon.findViewById(R.id.btn_send_life_time).performClick();
		assertTrue(asked("POST /app_moon/ajax_app_moon.php {"));
		// The loop keeps the last matching POST, so the checks apply to the latest send.
		String post = "";
		for (String request : SchoolServer.requests())
			if (request.startsWith("POST /app_moon/ajax_app_moon.php {"))
				post = request;
		// The first row's played time and the second row's key both appear in that body, with mode
		// view_log.
		assertTrue(post, post.contains("\"played_time\":\"125\"") && post.contains("5001|101|1012|offline") && post.contains("\"mode\":\"view_log\""));
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoonDatabaseHelper.getSavedLifeTimeList(app).getCount() == 0; // sent, so cleared
			}
		}));
		// the answer may come after the user has left settings
		MoonDatabaseHelper.saveLifeTime(app, 30, "20240303", 0, "5001|101|1011|offline");
		// Tapping the home tab right after sending leaves settings while the request is out; the
		// rows must still be cleared when the answer comes.
		moon.findViewById(R.id.btn_send_life_time).performClick();
		moon.findViewById(R.id.ibBottom01).performClick();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoonDatabaseHelper.getSavedLifeTimeList(app).getCount() == 0;
			}
		}));
		openSettings();

		moon.findViewById(R.id.btn_check_life_time).performClick();
		// The check button needs the server's answer first, hence the wait for the EtcLinkFragment
		// page that carries the token.
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return moon.getCurrentFragment() instanceof EtcLinkFragment;
			}
		}));
		String page = ((EtcLinkFragment) moon.getCurrentFragment()).getWebView().getUrl();
		assertTrue(page, page.startsWith("http://www.lecture-site.example/app_moon/check_life_time.php?token_user=1kIm7Qx%2F2aTz9w%3D%3D&"));
	}

	@Test
	public void lifetimeButtonsRefuseOtherMembers() throws Exception {
		start(false);
		openSettings();
		// For a non-lifetime member the send button is hidden, and the check button asks the
		// server whether the member is premium before refusing in a dialog.
		assertFalse(moon.findViewById(R.id.btn_send_life_time).isShown());
		moon.findViewById(R.id.btn_check_life_time).performClick();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		}));
		assertTrue(SchoolServer.requests().toString().contains("GET /mobile/json_mem_info.php?mode=is_premium&token_user=1lEe4Rt"));
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("평생 회원반 수강 신청회원만"));
		// After the refusal the screen stays on settings.
		assertTrue(moon.getCurrentFragment() instanceof SettingsFragment);
	}

	@Test
	public void logoutSwitchAsksThenLogsOut() throws Exception {
		openSettingsAsKim();
		sw(R.id.swLogin).setChecked(false);
		// Declining the confirmation puts the switch back on and keeps the whole login.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(sw(R.id.swLogin).isChecked());
		assertEquals("1kIm7Qx/2aTz9w==", pref.get("userToken", ""));
		assertEquals("김하나", pref.get("userName", "")); // cancelled: nothing of the login is cleared
		assertTrue(pref.getIsLifeTime());

		sw(R.id.swLogin).setChecked(false);
		// Confirming sends the logout request; the token is emptied only after the answer, so the
		// test waits for it.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(asked("GET /mobile/json_mem_info.php?mode=logout&token_user=1kIm7Qx"));
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pref.get("userToken", "x").isEmpty();
			}
		}));
		assertEquals("NO", UserInformation.getUserID());
		// The in-memory user id becomes NO, while the stored login id is kept.
		assertEquals("hsk_kim", pref.getUserID());
	}

	@Test
	public void deleteAllDownloadsEmptiesTheVideoFolder() throws Exception {
		openSettingsAsKim();
		// An empty video file in a lecture folder under the saving path, plus a matching
		// downloaded row in the vod table, stand for one finished download.
		File video = new File(MoonCore.getVodSavingPath(app) + "101/1011.MS4");
		video.getParentFile().mkdirs();
		new FileOutputStream(video).close();
		SQLiteDatabase db = new MoonDatabaseHelper(app).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("user_id", "hsk_kim");
		row.put("lec_no", "101");
		row.put("vod_no", 1011);
		row.put("save_path", MoonCore.getVodSavingPath(app));
		row.put("down_flag", 1);
		db.insert("vod", null, row);
		db.close();

		// Delete asks first; only the positive button removes the file and this user's rows for
		// this path.
		moon.findViewById(R.id.btnDelete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(video.exists());
		db = new MoonDatabaseHelper(app).getReadableDatabase();
		assertEquals(0, db.rawQuery("SELECT * FROM vod WHERE user_id=? AND save_path=?", new String[] { "hsk_kim", MoonCore.getVodSavingPath(app) }).getCount());
		db.close();
		boolean told = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			told |= "kr.braronex.app.no1hsk.DELETE".equals(i.getAction());
		assertTrue(told);
	}

	@Test
	public void changeDeviceAndNewVersionRow() throws Exception {
		start(true);
		// With a newer version known, the version row links to the app's store page for its
		// package.
		MoonCore.setNewAppVersion("1.0.1"); // as if the start-up version check had found a newer release
		openSettings();
		moon.findViewById(R.id.tv_version_description).performClick();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=kr.braronex.app.no1hsk", market.getDataString());

		moon.findViewById(R.id.btn_changeDevice).performClick();
		// The URL is read straight after the click, so opening the device page needs no server
		// round trip.
		String page = ((EtcLinkFragment) moon.getCurrentFragment()).getWebView().getUrl();
		assertTrue(page, page.startsWith("http://www.lecture-site.example/mobile/mypage.php?mode=device_code&token_user=1kIm7Qx%2F2aTz9w%3D%3D&device_code="));
	}
}
