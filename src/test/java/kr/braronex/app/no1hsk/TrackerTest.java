package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.concurrent.Callable;

import kr.braronex.stub.SchoolServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The analytics tracker's start-up calls (SplashScreenActivity.init: Tracker.init, customTag APP_START). */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
	@ClassRule
	public static final ExternalResource server = AppTestSupport.schoolServer();

	@Test
	public void startUpCallsReachTheTrackingServerWithOneDeviceId() throws Exception {
		AppTestSupport.launchApp();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return body("/rat/install/init") != null && body("/rat/tag/custom") != null;
			}
		}));
		String init = body("/rat/install/init"), start = body("/rat/tag/custom");
		assertTrue(init.contains("&tag=RAT_INIT"));
		assertTrue(start.contains("&tag=RAT2_APP_START&value={\"APP_START\":\"RUN\"}"));
		// the advertising-id lookup answered: both carry its id as gaid, and the same as udid
		String gaid = param(init, "gaid");
		assertTrue(gaid.length() > 0);
		assertEquals(gaid, param(init, "udid"));
		assertEquals(gaid, param(start, "gaid"));
	}

	/** The decoded form body of the first POST to path, or null. */
	static String body(String path) {
		for (String r : SchoolServer.requests())
			if (r.startsWith("POST " + path + " "))
				try {
					return URLDecoder.decode(r.substring(r.indexOf(' ', 5) + 1), "UTF-8");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
		return null;
	}

	static String param(String body, String name) {
		for (String kv : body.split("&"))
			if (kv.startsWith(name + "="))
				return kv.substring(name.length() + 1);
		return null;
	}
}
