/*
 * Tests BookmarkManager and ClaBookmarkAdapter directly, with the application as context, reading
 * the results back through getBookmarkData and the row views the adapter builds.
 */
package kr.braronex.altplusmediaplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player's bookmark rules: where an added one goes, what a delete takes, the bookmark file of a video, and the list's rows. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {
	/**
	 * Each test gets a fresh folder, deleted after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	BookmarkManager manager = new BookmarkManager(RuntimeEnvironment.getApplication());

	/**
	 * Flattens the list to text@time pairs joined by spaces, so one string comparison checks both
	 * order and values; trim drops the last space.
	 */
	String titles() {
		StringBuilder s = new StringBuilder();
		for (ClaSubtitleData d : manager.getBookmarkData())
			s.append(d.getText()).append('@').append(d.getTime()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void addedBookmarksKeepTimeOrderAndDeleteTakesTheOneMeant() {
		manager.setSyncTime(5000);
		manager.addSubTtile(new ClaSubtitleData(10000, "A", true));
		manager.addSubTtile(new ClaSubtitleData(20000, "B", true));
		// C, added last at 15000, must land between A and B: the list is kept sorted by time, not
		// by order of adding.
		manager.addSubTtile(new ClaSubtitleData(15000, "C", true));
		assertEquals("A@10000 C@15000 B@20000", titles());

		// a bookmark one second into the span of another goes after an empty entry of its own time
		ClaSubtitleData d = new ClaSubtitleData(11000, "D", true);
		manager.addSubTtile(d);
		assertEquals("A@10000 D@11000 C@15000 B@20000", titles());
		// The same object is passed back, and only D may go, leaving A, C and B in place.
		manager.removeSubTtile(d);
		assertEquals("A@10000 C@15000 B@20000", titles());
	}

	@Test
	public void aBookmarkFileThatDoesNotReadWholeIsKept() throws Exception {
		File video = folder.newFile("a.mp4");
		File marks = new File(folder.getRoot(), "a.xml");
		// The middle entry's begin, 0:x:20, is not a time, so reading stops there: only A (0:0:10,
		// read as 10000 ms) is expected.
		String text = BookmarkManager.XML_BOOKMARK_BEGIN_TAG + "<p begin=\"0:0:10\" end=\"0:0:13\">A</p>"
				+ "<p begin=\"0:x:20\" end=\"0:0:23\">B</p><p begin=\"0:0:30\" end=\"0:0:33\">C</p>" + BookmarkManager.XML_BOOKMARK_END_TAG;
		Files.write(marks.toPath(), text.getBytes(StandardCharsets.UTF_8));
		manager.setDataSource(video.getPath());
		assertEquals("A@10000", titles());
		// The file must stay byte for byte as written, so a partly read file is not rewritten from
		// what was loaded.
		assertEquals(text, new String(Files.readAllBytes(marks.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aStreamAddressWithoutADotNamesItsBookmarkFile() {
		manager.setDataSource("http://localhost:8080/LocalPath");
		// The address has no dot after its last slash, yet the manager must still be usable.
		assertTrue(manager.IsUseable());
	}

	@Test
	public void aRecycledRowShowsAPlainBookmarkInTheLayoutsColour() {
		ClaBookmarkAdapter adapter = new ClaBookmarkAdapter(RuntimeEnvironment.getApplication(), new ArrayList<ClaSubtitleData>(
				Arrays.asList(new ClaSubtitleData(10000, "A", true), new ClaSubtitleData(20000, "B", false))));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		TextView fresh = (TextView) adapter.getView(1, null, parent).findViewById(R.id.bookmark_time);
		// Row 1 is drawn into the view first made for row 0, and its time colour must match a row
		// drawn from scratch, so the adapter sets the colour in both cases.
		TextView recycled = (TextView) adapter.getView(1, adapter.getView(0, null, parent), parent).findViewById(R.id.bookmark_time);
		assertEquals(fresh.getCurrentTextColor(), recycled.getCurrentTextColor());
	}
}
