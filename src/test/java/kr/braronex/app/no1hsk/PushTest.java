/*
 * Drives the app's GCM push handling under Robolectric, with the stub school server of the class
 * rule answering requests: registration at start-up, the notification each incoming message posts,
 * where a tapped notification leads, the push-off switch and the missing-account error. Each
 * intent goes through deliver, which runs GCMIntentService and polls until the service stops
 * itself, so assertions only run once handling is over. tap builds on deliver: it checks the
 * posted notification, fires its content intent and returns the started activity intent, which
 * tests feed to a fresh MoonActivity to see which screen it opens.
 */
package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowToast;

/** Push: GCM registration at start-up, the three kinds of message and where tapping them leads, the account error. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Both fields are set in setUp before every test; the notification manager is the one whose
	 * shadow records posted notifications.
	 */
	Application app;
	NotificationManager nm;

	/**
	 * A JUnit class rule wraps the whole class, so its before and after steps run once for all
	 * tests here, not once per test.
	 */
	@ClassRule
	public static final ExternalResource server = AppTestSupport.schoolServer();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
	}

	/** What the messaging service does with an intent for the app's GCMIntentService: runs it until it has handled it. */
	void deliver(final Intent intent) throws Exception {
		// startCommand(0, 1) passes no flags and start id 1, the way the platform first starts a
		// service for an intent.
		final GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		// Handling may finish on another thread, so the test waits for the service to call
		// stopSelf; a false result from waitFor fails here, before any later assertion can read
		// half-done state.
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		}));
	}

	@Test
	public void registersThroughGcmAtStartUp() throws Exception {
		// The Google account and the permission flag are set before the splash screen runs; with
		// them in place, the first service it starts must be the registration one.
		shadowOf(AccountManager.get(app)).addAccount(new Account("hana.kim@gmail.com", "com.google"));
		new KPsSharedPreferences(app).put("permissionChecked", true);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(app.getPackageName() + ".GCMIntentService", registration.getComponent().getClassName());
		deliver(registration);
		// The stored registration id must equal the intent's registration_id extra, and the mail
		// preference keeps the account name URL-encoded, with '@' as %40.
		assertEquals(registration.getStringExtra("registration_id"), GCMRegistrar.getRegistrationId(app));
		assertEquals("hana.kim%40gmail.com", new KPsSharedPreferences(app).get("GCM_Mail", ""));
	}

	/**
	 * Each of link, target and img is put only when non-null, so a null leaves the extra absent;
	 * the tests use image only, link with APP, and link with WEB.
	 */
	static Intent message(String link, String target, String img) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("real_title", "HSK 공지");
		intent.putExtra("push_title", "새 강좌가 열렸습니다");
		if (link != null)
			intent.putExtra("push_content", link);
		if (target != null)
			intent.putExtra("target", target);
		if (img != null)
			intent.putExtra("img_url", img);
		return intent;
	}

	/** Posts the message, taps its notification and returns the intent that the tap starts. */
	Intent tap(Intent message) throws Exception {
		deliver(message);
		// The service is expected to post under notification id 0.
		Notification n = shadowOf(nm).getNotification(0);
		assertNotNull(n);
		assertEquals("HSK 공지", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("새 강좌가 열렸습니다", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Clearing first means the next tap's getNotification(0) can only see a notification
		// posted for the next message.
		nm.cancelAll();
		n.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		// Every kind opens MoonActivity; the kinds differ only in the data and extras of the
		// returned intent.
		assertEquals(MoonActivity.class.getName(), opened.getComponent().getClassName());
		return opened;
	}

	@Test
	public void eachKindOfMessageNotifiesAndOpensItsScreen() throws Exception {
		// With the push preference on, the service posts a notification; the off case is the next
		// test.
		new KPsSharedPreferences(app).put("isAppPush", true);

		// An image-only message: the service fetches the image from the server, the tap carries no
		// data, and MoonActivity stays on the home screen.
		Intent opened = tap(message(null, null, "http://www.lecture-site.example/upload/lecture/101.png"));
		assertNull(opened.getData());
		assertTrue(SchoolServer.requests().contains("GET /upload/lecture/101.png"));
		MoonActivity moon = Robolectric.buildActivity(MoonActivity.class, opened).setup().get();
		assertTrue(moon.getCurrentFragment() instanceof HomeFragment);

		String notice = "http://www.lecture-site.example/app/index.php";
		// With target APP the link opens inside the app, as the default URL of an EtcLinkFragment.
		opened = tap(message(notice, "APP", null));
		moon = Robolectric.buildActivity(MoonActivity.class, opened).setup().get();
		assertEquals(notice, ((EtcLinkFragment) moon.getCurrentFragment()).getDefaultUrl());

		// With target WEB, MoonActivity passes the link on to an outside viewer as ACTION_VIEW.
		opened = tap(message("http://www.study.example/event.html", "WEB", null));
		moon = Robolectric.buildActivity(MoonActivity.class, opened).setup().get();
		Intent viewer = shadowOf(moon).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://www.study.example/event.html", viewer.getDataString());
	}

	@Test
	public void noNotificationWhenAppPushIsOff() throws Exception {
		new KPsSharedPreferences(app).put("isAppPush", false);
		// The service still runs to stopSelf, but posts nothing.
		deliver(message(null, null, null));
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void missingAccountErrorShowsToast() throws Exception {
		// A REGISTRATION intent with an error extra is how GCM reports a failed registration;
		// ACCOUNT_MISSING makes the service show the toast.
		Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		error.putExtra("error", "ACCOUNT_MISSING");
		deliver(error);
		assertEquals("구글계정을 등록하여야 공지서비스를 받을수 있습니다.", ShadowToast.getTextOfLatestToast());
	}
}
