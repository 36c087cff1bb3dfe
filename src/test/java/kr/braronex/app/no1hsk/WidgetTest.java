/*
 * Drives the home-screen widget provider through Robolectric's AppWidgetManager shadow: one widget
 * is created for WidgetActivity, the update broadcast goes to its provider, and the test reads the
 * resulting view. The provider takes the title, subtitle and image path from KPsSharedPreferences;
 * with an empty path it shows the bundled thumbnail, with a saved file it shows that bitmap. A
 * click on each button or the preview area must start MoonActivity with its own WidgetState action
 * and the sender extra set to widget.
 */
package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget: an update draws the last lecture, its buttons open MoonActivity on their screens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Application app;
	ShadowAppWidgetManager widgets;
	/**
	 * The id of the single widget created in setUp, the one every update is sent for.
	 */
	int id;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Creates a widget bound to WidgetActivity as its provider, laid out with activity_widget.
		id = widgets.createWidget(WidgetActivity.class, R.layout.activity_widget);
	}

	/** The launcher's update broadcast, as the platform sends it to the provider. */
	View update() {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
		// onReceive is called directly, so the update runs synchronously and the shadow's view
		// already shows its result when read.
		widgets.getAppWidgetProviderFor(id).onReceive(app, intent);
		return widgets.getViewFor(id);
	}

	@Test
	public void updateDrawsLastLectureAndButtonsOpenTheirScreens() throws Exception {
		KPsSharedPreferences pref = new KPsSharedPreferences(app);
		pref.put("LastViewLecNo", "101");
		// An empty image name makes the provider fall back to the widget_thumbnail resource.
		pref.put("widget_image_Name", "");
		pref.put("widget_title", "HSK 1급 한 번에 끝내기");
		pref.put("widget_subtitle", "기초 발음과 150단어");
		View widget = update();
		assertEquals("HSK 1급 한 번에 끝내기", ((TextView) widget.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("기초 발음과 150단어", ((TextView) widget.findViewById(R.id.tvSubtitle)).getText().toString());
		assertEquals(R.drawable.widget_thumbnail,
				shadowOf(((ImageView) widget.findViewById(R.id.ivPreview)).getDrawable()).getCreatedFromResId());

		String thumb = MoonCore.getImageSavingPath(app) + "101.png";
		new File(thumb).getParentFile().mkdirs();
		// An 8x8 PNG saved under the image path, named after the last lecture number, stands for a
		// downloaded thumbnail.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(thumb));
		pref.put("widget_image_Name", thumb);
		ImageView preview = (ImageView) update().findViewById(R.id.ivPreview);
		// A -1 resource id means the drawable was not built from a resource, so it came from the
		// saved file.
		assertEquals(-1, shadowOf(preview.getDrawable()).getCreatedFromResId());
		assertEquals(8, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth()); // the saved 8x8 thumbnail

		// The two arrays pair by index: buttons[i] must open the screen named states[i], and the
		// preview area llMid gives ACTION_PREVIEW.
		int[] buttons = { R.id.ibMylecture, R.id.ibApply, R.id.ibHome, R.id.ibSetting, R.id.ibSearch, R.id.llMid };
		String[] states = { "ACTION_MY_LECTURE", "ACTION_APPLY_LECTURE", "ACTION_HOME", "ACTION_SETTING", "ACTION_SEARCH", "ACTION_PREVIEW" };
		for (int i = 0; i < buttons.length; i++) {
			widget.findViewById(buttons[i]).performClick();
			// The looper is drained so the click's pending work has started the activity before
			// the started-activity queue is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(MoonActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals("kr.braronex.app.widget." + states[i], opened.getStringExtra("WidgetState"));
			assertEquals("widget", opened.getStringExtra("sender"));
		}
	}
}
