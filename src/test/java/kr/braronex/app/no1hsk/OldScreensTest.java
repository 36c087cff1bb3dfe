package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import kr.braronex.app.no1hsk.oldsrc.ApplyLectureWebViewFragment;
import kr.braronex.app.no1hsk.oldsrc.FreeLectureWebViewFragment;
import kr.braronex.app.no1hsk.oldsrc.LoginWebViewFragment;
import kr.braronex.app.no1hsk.oldsrc.MainActivity;
import kr.braronex.app.no1hsk.oldsrc.MylectureWebViewFragment;
import kr.braronex.app.no1hsk.oldsrc.NotificationActivity;
import kr.braronex.app.no1hsk.oldsrc.WebViewFragment;
import kr.braronex.app.no1hsk.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older screens that the current app still reaches: the word notification path and MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
	@Test
	public void notificationServiceShowsWordAndItsNotificationOpensMainActivity() {
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		Intent toWord = shadowOf(service).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), toWord.getComponent().getClassName());

		NotificationActivity word = Robolectric.buildActivity(NotificationActivity.class, toWord).setup().get();
		assertEquals("爱", ((TextView) word.findViewById(R.id.tv_word)).getText().toString());
		assertEquals("사랑하다", ((TextView) word.findViewById(R.id.tv_mean)).getText().toString());

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getNotification(0);
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		assertTrue(main.getCurrentFragment() instanceof LoginWebViewFragment);
	}

	@Test
	public void mainActivityBottomTabsAndMenuSwitchFragments() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ibBottom02).performClick();
		assertTrue(main.getCurrentFragment() instanceof MylectureWebViewFragment);
		main.findViewById(R.id.ibBottom04).performClick();
		assertTrue(main.getCurrentFragment() instanceof ApplyLectureWebViewFragment);
		main.findViewById(R.id.ibBottom_freeclass).performClick();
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
	}
}
