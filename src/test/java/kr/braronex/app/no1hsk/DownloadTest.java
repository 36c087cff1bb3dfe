/*
 * Runs the whole app under Robolectric against SchoolServer, started once for the class on port
 * 80. Each test logs in anew through openLecture101, sets the free space with freeSpaceMb, selects
 * videos and plays the platform's part in runDownloadService, then checks the files under
 * getVodSavingPath, the vod table's down_flag, the posted notifications and the requests the
 * server recorded. moon is set by openLecture101, so downFlag and notificationTitle work only
 * after it.
 */
package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import kr.braronex.app.no1hsk.data.DeviceData;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.model.VODListItem;
import kr.braronex.app.no1hsk.service.MoonDownloadService;
import kr.braronex.stub.SchoolServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Downloads from a lecture's "Down" button through MoonDownloadService into the download box, and their deletion. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	MoonActivity moon;

	/**
	 * Started before the first test and stopped after the last; the failed-fetch test stops and
	 * restarts it in between.
	 */
	@ClassRule
	public static final ExternalResource server = AppTestSupport.schoolServer();

	@Before
	public void noDownloadsOfLecture101() {
		// Only lecture 101's rows go, so each test starts with down_flag reading -1 for its files.
		new MoonDatabaseHelper(RuntimeEnvironment.getApplication()).deleteVideosWithLecNo("101");
	}

	@Test
	public void downloadedLectureIsEncryptedListedInTheBoxAndDeleted() throws Exception {
		freeSpaceMb(2000);
		VideoListFragment lecture = openLecture101();
		// Positions 0 and 1 are the lecture's first two videos, saved as 101_1 and 101_2.
		download(lecture, 0, 1);

		String vodDir = MoonCore.getVodSavingPath(moon);
		File first = new File(vodDir, "101_1.mp4.MS4");
		byte[] plain = fetch("http://www.study.example/vod/101_1.mp4");
		byte[] stored = Files.readAllBytes(first.toPath());
		// The stored file is the plain video plus a 1852-byte footer.
		assertEquals(plain.length + 1852, stored.length);
		// Its leading bytes differ from the plain video, so the body is encrypted, not copied.
		assertFalse(Arrays.equals(plain, Arrays.copyOf(stored, plain.length)));
		// the footer binds the file to this device for the lecture's period (90 days) + 1
		DeviceData device = new DeviceData(moon);
		int[] policy = new int[1];
		// Reading the policy with this device's ID and MAC address returns 0 and puts a handle
		// into policy[0].
		assertEquals(0, TMS4Encrypt.TMS4EReadPolicyEx(first.getPath(), device.getDeviceID(), device.getMacAddress(), 0, policy));
		// End time and now are both in seconds; integer division by 86400 floors, so an end 90.5
		// days ahead gives 90.
		long days = (TMS4Encrypt.TMS4EGetEndTime(policy[0]) - System.currentTimeMillis() / 1000) / 86400;
		assertTrue(days == 90 || days == 91);
		// The handle is closed before the assertions that follow.
		TMS4Encrypt.TMS4EReadPolicyClose(policy[0]);

		assertEquals(1, downFlag("101_1.mp4.MS4"));
		assertEquals(1, downFlag("101_2.mp4.MS4"));
		assertEquals(VODListItem.DOWNLOAD_COMPLETE, item(lecture, 0).getDownloadState());
		// The completion reports are sent in the background, so the recorded requests are polled;
		// the token shows there percent-encoded once.
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String asked = SchoolServer.requests().toString();
				return asked.contains("mode=download_complete&token_user=1kIm7Qx%2F2aTz9w%3D%3D&lecNo=101&vodNo=1011&orderNo=20240101-0001")
						&& asked.contains("mode=download_complete&token_user=1kIm7Qx%2F2aTz9w%3D%3D&lecNo=101&vodNo=1012&orderNo=20240101-0001");
			}
		}));
		// The title counts finished over queued videos: 2 of 2.
		assertEquals("다운로드 완료!(2/2)", notificationTitle(MoonDownloadService.NOTIFICATION_ID_DOWNLOAD_COMPLETE));

		// the download box lists the lecture; its video list holds the two videos
		moon.findViewById(R.id.ibBottom03).performClick();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.visibleTexts(moon.getCurrentFragment().getView()).contains("HSK 1급 한 번에 끝내기");
			}
		}));
		ListView box = lectureList(moon.getCurrentFragment().getView());
		// The row view passed is freshly built for position 0; the click opens that lecture's
		// downloaded videos.
		box.performItemClick(box.getAdapter().getView(0, null, box), 0, 0);
		VideoListFragment downloaded = (VideoListFragment) moon.getCurrentFragment();
		assertTrue(downloaded instanceof DownloadVideoListFragment);
		assertEquals(2, videoList(downloaded).getAdapter().getCount());

		// Delete removes the selected video; Delete all the rest, and the box is empty again
		select(downloaded, 0);
		downloaded.getView().findViewById(R.id.downlist_down_delete).performClick();
		// Each delete asks first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the deletion run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.exists());
		assertEquals(-1, downFlag("101_1.mp4.MS4"));
		assertEquals(1, videoList(downloaded).getAdapter().getCount());
		downloaded.getView().findViewById(R.id.downlist_alldelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Delete all leaves the directory itself but no file in it.
		assertEquals(0, new File(vodDir).list().length);
		assertEquals(-1, downFlag("101_2.mp4.MS4"));
		// the emptied list goes back; the list's first-use tutorial takes the first back, the user gives another
		moon.onBackPressed();
		assertTrue(moon.getCurrentFragment() instanceof DownloadBoxFragment);
		assertFalse(AppTestSupport.visibleTexts(moon.getCurrentFragment().getView()).contains("HSK 1급 한 번에 끝내기"));
	}

	@Test
	public void openBoxListsADownloadWhenItCompletesAndItsTrashDeletesTheLecture() throws Exception {
		freeSpaceMb(2000);
		VideoListFragment lecture = openLecture101();
		select(lecture, 2);
		lecture.getView().findViewById(R.id.downlist_live_down).performClick();
		// The box is opened before the service runs, so it is already showing when the download
		// completes and must refresh itself.
		moon.findViewById(R.id.ibBottom03).performClick();
		final DownloadBoxFragment box = (DownloadBoxFragment) moon.getCurrentFragment();
		runDownloadService();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.visibleTexts(box.getView()).contains("HSK 1급 한 번에 끝내기");
			}
		}));

		// Trash mode makes a lecture click select it for deletion rather than open it.
		moon.getTrashButton().performClick();
		ListView lectures = lectureList(box.getView());
		lectures.performItemClick(lectures.getAdapter().getView(0, null, lectures), 0, 0);
		moon.getDeleteOkButton().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(MoonCore.getVodSavingPath(moon), "101_3.mp4.MS4").exists());
		assertEquals(-1, downFlag("101_3.mp4.MS4"));
		assertFalse(AppTestSupport.visibleTexts(box.getView()).contains("HSK 1급 한 번에 끝내기"));
	}

	@Test
	public void notEnoughSpaceCancelsTheWholeQueue() throws Exception {
		// 60 MB is under the 100 MB margin alone, so any video fails the check.
		freeSpaceMb(60); // a video needs its size + 100 MB
		VideoListFragment lecture = openLecture101();
		// The request count and thread counter are taken before Down, to compare afterwards.
		int asked = SchoolServer.requests().size(), threads = MoonCore.nNumOfDownlodingThread;
		download(lecture, 1, 2);

		// Both queued videos fall back to not requested, so the whole queue is cancelled, not only
		// the first.
		assertEquals(VODListItem.DOWNLOAD_NOT_REQUESTED, item(lecture, 1).getDownloadState());
		assertEquals(VODListItem.DOWNLOAD_NOT_REQUESTED, item(lecture, 2).getDownloadState());
		assertTrue(MoonDownloadService.getDownloadItemList().isEmpty());
		assertFalse(new File(MoonCore.getVodSavingPath(moon), "101_2.mp4.MS4").exists());
		assertEquals(-1, downFlag("101_2.mp4.MS4"));
		assertEquals(threads, MoonCore.nNumOfDownlodingThread);
		assertEquals("강좌를 다운로드 받을 데 필요한 저장 공간이 충분하지 않습니다.\n여유 공간 확보 후 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
		assertEquals("다운로드를 취소하셨습니다.", notificationTitle(MoonDownloadService.NOTIFICATION_ID_DOWNLOAD_CANCEL));
		// Only requests made since Down are searched, so earlier traffic doesn't count.
		assertFalse(SchoolServer.requests().subList(asked, SchoolServer.requests().size()).toString().contains("download_complete"));
	}

	@Test
	public void withTheSdCardChosenButNoneInTheDeviceStoresTheVideo() throws Exception {
		freeSpaceMb(2000);
		// With this preference false, the video must still be written and flagged at whatever path
		// getVodSavingPath gives.
		new KPsSharedPreferences(RuntimeEnvironment.getApplication()).put("isDeviceMemory", false);
		VideoListFragment lecture = openLecture101();
		download(lecture, 2);
		assertEquals(1, downFlag("101_3.mp4.MS4"));
		assertTrue(new File(MoonCore.getVodSavingPath(moon), "101_3.mp4.MS4").exists());
	}

	@Test
	public void failedFetchDropsTheFileAndItsRow() throws Exception {
		freeSpaceMb(2000);
		VideoListFragment lecture = openLecture101();
		// Stopping the server before Down makes the video fetch fail; the finally block restarts
		// it so later tests and the class rule's stop find it running.
		SchoolServer.stop();
		try {
			download(lecture, 2);
		} finally {
			SchoolServer.start(80);
		}

		assertEquals(VODListItem.DOWNLOAD_NOT_REQUESTED, item(lecture, 2).getDownloadState());
		assertTrue(MoonDownloadService.getDownloadItemList().isEmpty());
		assertFalse(new File(MoonCore.getVodSavingPath(moon), "101_3.mp4.MS4").exists());
		assertEquals(-1, downFlag("101_3.mp4.MS4"));
		assertEquals("다운로드 실패. 다시 시도해주세요", notificationTitle(MoonDownloadService.NOTIFICATION_ID_DOWNLOAD_FAIL));
	}

	/** Launches the app, logs hsk_kim in through the page's moonchina://LoginSuccess, and opens order 5001 (lecture 101) from My lectures. */
	VideoListFragment openLecture101() throws Exception {
		moon = AppTestSupport.launchApp();
		WebView home = ((WebBaseFragment) moon.getCurrentFragment()).getWebView();
		// The token is percent-encoded twice: query parsing removes one layer and the app's URL
		// decode the other. The URL parameter is the return page.
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home,
				"moonchina://LoginSuccess?token_user=1kIm7Qx%252F2aTz9w%253D%253D&URL=http%3A%2F%2Fwww.lecture-site.example%2Fapp%2Findex.php");
		final KPsSharedPreferences pref = new KPsSharedPreferences(moon);
		// the first login on this device asks to register it (the server binds the account to it)
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog != null && dialog.isShowing() && "기기 미등록".equals(String.valueOf(shadowOf(dialog).getTitle())))
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				return pref.getUserID().equals("hsk_kim");
			}
		}));
		AppTestSupport.openOrder(moon, "5001");
		return (VideoListFragment) moon.getCurrentFragment();
	}

	/** Selects the videos, presses "Down", and runs the service as the platform does. */
	void download(VideoListFragment lecture, int... positions) {
		for (int position : positions)
			select(lecture, position);
		lecture.getView().findViewById(R.id.downlist_live_down).performClick();
		// Pressing Down only records service starts; nothing downloads until they are run here.
		runDownloadService();
	}

	/**
	 * Plays the platform's part: the recorded starts reach one MoonDownloadService instance, whose
	 * worker handles them in order; the service is destroyed when no start is left.
	 */
	static void runDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		IntentServiceController<MoonDownloadService> service = null;
		Intent start;
		// Drains every start the shadow application recorded, in order; starts with another action
		// are consumed and skipped.
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			if (!"android.intent.action.downloadservice".equals(start.getAction()))
				continue;
			// Built and created once, so all starts reach one instance, as on the platform.
			if (service == null)
				service = Robolectric.buildIntentService(MoonDownloadService.class, start).create();
			service.handleIntent();
			// Idling after each start runs the UI updates the service posted before the next item.
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (service != null)
			service.destroy();
	}

	static void freeSpaceMb(int mb) {
		// Arguments are path, block count, free and available blocks; at 4096 bytes a block, 256
		// blocks make one MB, so 2000 gives 512000 blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, mb * 256, mb * 256);
	}

	static ListView videoList(VideoListFragment list) {
		return (ListView) list.getView().findViewById(R.id.downlist_list);
	}

	static VODListItem item(VideoListFragment list, int position) {
		return (VODListItem) videoList(list).getAdapter().getItem(position);
	}

	static void select(VideoListFragment list, int position) {
		ListView lv = videoList(list);
		// A freshly built row view is passed, with the position as the row id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** The box's first lecture list that has entries (the "전체" page). */
	static ListView lectureList(View view) {
		// Depth-first, the first ListView with entries wins, so the box's empty pages are passed
		// over; null when none has entries.
		if (view instanceof ListView && ((ListView) view).getAdapter().getCount() > 0)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = lectureList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** down_flag of hsk_kim's row for the file, -1 without a row. */
	int downFlag(String fileName) {
		SQLiteDatabase db = new MoonDatabaseHelper(moon).getReadableDatabase();
		// MAX over no rows still yields one row holding NULL, which the next line turns into -1.
		Cursor c = db.rawQuery("SELECT MAX(down_flag) FROM vod WHERE user_id=? AND file_name=?", new String[] { "hsk_kim", fileName });
		int flag = c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : -1;
		c.close();
		return flag;
	}

	String notificationTitle(int id) {
		Notification n = shadowOf((NotificationManager) moon.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Null when no notification was posted under that id.
		return n == null ? null : String.valueOf(n.extras.get(Notification.EXTRA_TITLE));
	}

	static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			// The plain video, read straight from the server, is the reference the encrypted copy
			// is compared against.
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
