/*
 * Runs the app from its launcher intent under Robolectric, against a stub school server on port
 * 80. It waits for the splash screen's permission button, clicks it, then builds whichever
 * activity the splash started. After two seconds of main-looper time it prints the visible texts
 * of both screens and renders the second screen into a PNG. The server is stopped in finally, so a
 * failing step does not leave port 80 taken.
 */
package kr.braronex.app.no1hsk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import kr.braronex.stub.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher does (README: "Start the app"): prints the home screen's texts and writes target/home.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		SchoolServer.start(80);
		try {
			Context context = RuntimeEnvironment.getApplication();
			// The entry activity is resolved from the package's launch intent, not named in code,
			// so the run follows the manifest's declared entry.
			Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			final Activity splash = Robolectric.buildActivity(
					Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
			// The permission button is clicked only after it is shown; the condition is polled
			// through AppTestSupport.waitFor.
			AppTestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return splash.findViewById(R.id.btn_permission_next).isShown();
				}
			});
			System.out.println("splash: " + AppTestSupport.visibleTexts(splash.getWindow().getDecorView()));
			splash.findViewById(R.id.btn_permission_next).performClick();
			Intent next = AppTestSupport.nextStarted(splash);
			// The next activity is built by reflection from the intent's component, in the same
			// way as the splash itself.
			Activity moon = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// Two seconds of simulated main-looper time let delayed posts on the home screen run
			// before its texts are read and it is drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			View screen = moon.getWindow().getDecorView();
			System.out.println(moon.getClass().getSimpleName() + ": " + AppTestSupport.visibleTexts(screen));
			// The bitmap takes the decor view's laid-out size, so the view must already be
			// measured by setup() and the idle above.
			Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(png));
			// PNG is lossless, so the quality argument of 100 has no effect. The relative path
			// needs an existing target directory, or FileOutputStream throws.
			png.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/home.png"));
		} finally {
			SchoolServer.stop();
		}
	}
}
