package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kr.braronex.stub.SchoolServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/** What the job tests share: running the main looper while the app's background work reaches the stand-in server. */
public final class AppTestSupport {

	/** The stand-in server (http on 80, https on 443) for one test class. */
	public static ExternalResource schoolServer() {
		return new ExternalResource() {
			protected void before() throws IOException {
				SchoolServer.start(80);
			}

			protected void after() {
				SchoolServer.stop();
			}
		};
	}

	/** Runs the main looper (its clock moving 100 ms a turn) until the condition holds; false after 15 s of real time. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (Boolean.TRUE.equals(condition.call()))
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Waits for the activity to start another one, and returns that intent. */
	public static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Goes from the launcher's start through the permission notice and version check to MoonActivity, as a user does. */
	public static MoonActivity launchApp() throws Exception {
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splash.findViewById(R.id.btn_permission_next).isShown();
			}
		});
		splash.findViewById(R.id.btn_permission_next).performClick();
		Intent next = nextStarted(splash);
		return Robolectric.buildActivity(MoonActivity.class, next).setup().get();
	}

	/** Opens My lectures and, as its page's moonchina://LectureListView link does, the order's video list. */
	public static void openOrder(final MoonActivity moon, String idx) throws Exception {
		moon.findViewById(R.id.ibBottom02).performClick();
		WebView web = ((WebBaseFragment) moon.getCurrentFragment()).getWebView();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "moonchina://LectureListView?idx=" + idx);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return moon.getCurrentFragment() instanceof MyLectureVideoListFragment;
			}
		}));
	}

	/** The texts a person sees on the screen, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof WebView)
			texts.add("[page " + ((WebView) view).getUrl() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
