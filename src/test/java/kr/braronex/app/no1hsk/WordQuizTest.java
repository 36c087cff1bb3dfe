/*
 * Robolectric tests that drive the daily word alarm, the boot receiver, both lock-screen quiz
 * activities and the word notification service, then check what they show against the rows of
 * table_word. The helpers do the shared work: stored reads a word's correct meaning and pinyin,
 * wordAlarm takes and checks the next alarm, screenOff broadcasts the screen turning off and
 * builds whatever quiz activity that starts, and drag sends a synthetic swipe. The app and its
 * alarm shadow are fetched again before each test, while the server rule and its request log last
 * for the whole class.
 */
package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.oldsrc.NotificationActivity;
import kr.braronex.app.no1hsk.service.LockScreenService;
import kr.braronex.app.no1hsk.service.NotificationService;
import kr.braronex.stub.SchoolServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The daily word push, the boot receiver, the lock-screen quizzes and the word notification service. */
@RunWith(RobolectricTestRunner.class)
public class WordQuizTest {
	Application app;
	ShadowAlarmManager alarms;

	/**
	 * As a ClassRule the resource is set up once before the first test and torn down after the
	 * last, so SchoolServer.requests() accumulates across tests; the offline test therefore counts
	 * requests before it acts.
	 */
	@ClassRule
	public static final ExternalResource server = AppTestSupport.schoolServer();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The stored word's meaning and pinyin of its answer. */
	String[] stored(String word) {
		SQLiteDatabase db = new MoonDatabaseHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT mean0, mean1, mean2, sound0, sound1, sound2, answer FROM table_word WHERE word=?", new String[] { word });
		assertTrue(word, c.moveToFirst());
		int answer = c.getInt(6);
		// Columns 0 to 2 are mean0 to mean2 and 3 to 5 are sound0 to sound2, so the answer index
		// picks both; with answer 2 this reads mean2 (column 2) and sound2 (column 5). An answer
		// outside 0 to 2 would read the wrong column.
		String[] r = { c.getString(answer), c.getString(3 + answer) };
		c.close();
		db.close();
		return r;
	}

	/** The next alarm set for the word push: it fires AlarmReceiver at hour:00. */
	ShadowAlarmManager.ScheduledAlarm wordAlarm(int hour) {
		// getNextScheduledAlarm takes the alarm off the shadow's list, so a second call sees the
		// alarm set after it, as the push test relies on.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm's PendingIntent keeps the Intent it was made from, which shows which receiver
		// the alarm will fire.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		return alarm;
	}

	@Test
	public void hourChosenInSettingsPushesAWordDaily() throws Exception {
		MoonActivity moon = AppTestSupport.launchApp();
		moon.findViewById(R.id.menu_7_Setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((Switch) moon.findViewById(R.id.swIsWordPush)).setChecked(true);
		// Picking item 3 in the hour dialog must schedule the alarm for 9:00.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 9시
		ShadowAlarmManager.ScheduledAlarm alarm = wordAlarm(9);
		// The trigger lies in the future, so once 9:00 has passed today the alarm must fall on the
		// next day.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

		// Firing the receiver directly with the alarm's own Intent stands in for the alarm going
		// off.
		new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(PushWordActivity.class.getName(), opened.getComponent().getClassName());
		PushWordActivity push = Robolectric.buildActivity(PushWordActivity.class, opened).setup().get();
		// The word shown by the push screen is looked up in the database, so the meaning and
		// pinyin on screen must be the stored correct ones.
		String[] answer = stored(text(push, R.id.tv_word));
		assertEquals(answer[0], text(push, R.id.tv_mean));
		assertEquals(answer[1], text(push, R.id.tv_sound));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(wordAlarm(9).triggerAtTime);
		// Handling the alarm must schedule the next push for tomorrow at the same hour.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
		push.findViewById(R.id.button_ok).performClick();
		assertTrue(push.isFinishing());
	}

	@Test
	public void bootSetsTheAlarmAgainAndStartsTheLockScreen() {
		KPsSharedPreferences pref = new KPsSharedPreferences(app);
		pref.put("isWordPush", true);
		pref.put("NotificationTime", 23);
		pref.put("isLockScreen", true);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The first boot's alarm is taken here, so the null check after the second boot means that
		// boot set none.
		wordAlarm(23);
		assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		pref.put("isWordPush", false);
		pref.put("isLockScreen", false);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(alarms.getNextScheduledAlarm());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Turns the screen off while the lock-screen service runs; returns the quiz it opens, or null. */
	LockScreenQuizActivity screenOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling the main looper lets the service's registered receiver handle the broadcast
		// before the started activity is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		// No activity is started when the service declines to show a quiz, as while the phone
		// rings.
		if (opened == null)
			return null;
		assertEquals(LockScreenQuizActivity.class.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(LockScreenQuizActivity.class, opened).setup().get();
	}

	static void drag(View handle, float distance) {
		long t = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The handle moves in four equal steps 20 ms apart before the up event at 100 ms; a
		// distance of 400 moves through 100, 200, 300 and 400.
		for (int i = 1; i <= 4; i++)
			handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, distance * i / 4, 0, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, distance, 0, 0));
	}

	@Test
	public void screenOffOpensTheQuizOnline() throws Exception {
		SQLiteDatabase db = new MoonDatabaseHelper(app).getWritableDatabase();
		// With table_word emptied the quiz cannot use a stored word, so it has to fetch one from
		// the server.
		db.execSQL("DELETE FROM table_word");
		db.close();
		Robolectric.buildService(LockScreenService.class).create();
		final LockScreenQuizActivity quiz = screenOff();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return quiz.findViewById(R.id.question_area).getVisibility() == View.VISIBLE;
			}
		}));
		assertTrue(SchoolServer.requests().contains("GET /app_moon/ajax_app_moon.php?mode=chinese_word"));
		String word = text(quiz, R.id.tv_question);
		// Because the table was emptied, finding the quiz word here shows the fetched word was
		// saved to the database.
		String[] answer = stored(word);
		assertEquals(answer[0], text(quiz, R.id.tv_mean));
		assertEquals(answer[1], text(quiz, R.id.tv_sound));

		int[] buttons = { R.id.btn_answer1, R.id.btn_answer2, R.id.btn_answer3 };
		int right = 0;
		// Each answer button's text ends in ". " plus its meaning, which is how the correct button
		// is found.
		while (!text(quiz, buttons[right]).endsWith(". " + answer[0]))
			right++;
		// Clicking the button after the correct one, wrapping from 2 to 0, always picks a wrong
		// answer before the right one.
		quiz.findViewById(buttons[(right + 1) % 3]).performClick();
		assertEquals("다음기회에", text(quiz, R.id.tv_correct_incorrect));
		quiz.findViewById(buttons[right]).performClick();
		assertEquals("정답입니다", text(quiz, R.id.tv_correct_incorrect));
		quiz.findViewById(R.id.button_ok).performClick();
		assertTrue(quiz.isFinishing());
	}

	@Test
	public void offlineQuizTakesAStoredWordAndDragShowsTheAnswer() throws Exception {
		new KPsSharedPreferences(app).put("permissionChecked", true);
		Robolectric.buildActivity(SplashScreenActivity.class).setup(); // stores the bundled words
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null network info for both Wi-Fi and mobile makes the device look offline to the
		// service.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Robolectric.buildService(LockScreenService.class).create();
		// Only requests made after this count are checked, since the shared server log already
		// holds those of earlier tests.
		int asked = SchoolServer.requests().size();
		LockScreenQuizActivity quiz = screenOff();
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.question_area).getVisibility());
		List<String> requests = SchoolServer.requests();
		assertFalse(requests.subList(asked, requests.size()).toString().contains("chinese_word"));
		String[] answer = stored(text(quiz, R.id.tv_question));
		assertEquals(answer[0], text(quiz, R.id.tv_mean));

		// A 100-pixel drag must not reveal the result, while the 400-pixel drag after it does.
		drag(quiz.findViewById(R.id.iv_lockoff), 100);
		assertEquals(View.GONE, quiz.findViewById(R.id.quiz_result).getVisibility());
		drag(quiz.findViewById(R.id.iv_lockoff), 400);
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_result).getVisibility());
		assertEquals("정답은", text(quiz, R.id.tv_correct_incorrect));
	}

	@Test
	public void noQuizWhileThePhoneRings() {
		Robolectric.buildService(LockScreenService.class).create();
		assertNotNull(screenOff());
		// Once the call state is ringing, the same screen-off broadcast must open no quiz.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertNull(screenOff());
	}

	@Test
	public void fiveWordQuizAnswerOpensNotificationActivity() throws Exception {
		// QuestionNumber selects the quiz word, and the existing comment gives its pair; a correct
		// answer must advance it to 2.
		new KPsSharedPreferences(app).put("QuestionNumber", 1); // 八|여덟
		LockScreenActivity quiz = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
		assertEquals("八", text(quiz, R.id.tv_question));
		int[] buttons = { R.id.btn_answer1, R.id.btn_answer2, R.id.btn_answer3 };
		int right = 0;
		while (!text(quiz, buttons[right]).endsWith(". 여덟"))
			right++;
		quiz.findViewById(buttons[right]).performClick();
		assertTrue(quiz.isFinishing());
		Intent opened = shadowOf(quiz).getNextStartedActivity();
		assertEquals("correct", opened.getStringExtra("answer"));
		// The started Intent resolves to an activity alias whose target is NotificationActivity,
		// so the component class name alone would not match.
		ActivityInfo target = app.getPackageManager().resolveActivity(opened, 0).activityInfo;
		assertEquals(NotificationActivity.class.getName(), target.targetActivity);
		NotificationActivity result = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
		assertEquals("정답입니다.", text(result, R.id.tv_notititle));
		assertEquals("여덟", text(result, R.id.tv_mean));
		assertEquals(2, new KPsSharedPreferences(app).get("QuestionNumber", 0));
	}

	@Test
	public void notificationServicePostsItsNotification() {
		// The service runs onCreate and then onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(777));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
		NotificationActivity word = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
		assertEquals("爱", text(word, R.id.tv_word));
		// The service posts two notifications: id 777, checked above, and id 0, whose title holds
		// the word it shows.
		assertEquals("爱", shadowOf(nm).getNotification(0).extras.getString("android.title"));
	}
}
