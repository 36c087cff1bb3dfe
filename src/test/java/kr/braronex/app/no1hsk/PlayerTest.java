/*
 * Robolectric tests of the lecture video list's built-in player and of VideoPlayerActivity, with
 * streams served by ShadowMediaPlayer and play-time logs checked in the school server's request
 * log. @Before logs a member in through preferences and registers each stream URL with a different
 * length, so a duration read back identifies the file that is playing. openLecture walks from the
 * splash screen to the lecture's VideoListFragment and fills the shared fields, so it must run
 * before play, click or rotate. Time moves only through idle, which advances the main looper clock
 * that drives shadow playback positions, or through Thread.sleep where the app counts wall-clock
 * time.
 */
package kr.braronex.app.no1hsk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import kr.braronex.altplusmediaplayer.widget.NewVideoView;
import kr.braronex.altplusmediaplayer.widget.VideoView;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.player.PlayerUtil;
import kr.braronex.app.no1hsk.player.VideoPlayerActivity;
import kr.braronex.stub.SchoolServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** The lecture video list's player (NewVideoView and its controller) and VideoPlayerActivity, streaming from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Stream URLs are this prefix plus the video number and ".mp4", so video 1 is .../101_1.mp4.
	 */
	static final String VOD = "http://www.study.example/vod/101_";

	/**
	 * These fields are null until openLecture runs; every test that uses them calls it first.
	 */
	ActivityController<MoonActivity> moonController;
	MoonActivity moon;
	VideoListFragment list;
	View root;
	NewVideoView video;
	KPsSharedPreferences pref;

	@ClassRule
	public static final ExternalResource server = AppTestSupport.schoolServer();

	/** hsk_kim is logged in and has seen the tutorials; each stream gets its own length, so getDuration tells which plays. */
	@Before
	public void user() {
		pref = new KPsSharedPreferences(RuntimeEnvironment.getApplication());
		// Along with the token and tutorial flags, this gives each test a logged-in member and
		// keeps the tutorial overlays from covering the controls.
		pref.login("hsk_kim", true, "kim1234", true, "김하나", true);
		pref.put("userToken", "1kIm7Qx/2aTz9w==");
		pref.put("isTutorialPortrait", true);
		pref.put("isTutorialLandscape", true);
		// The lengths are 60, 90 and 120 seconds for the videos and 30 and 40 for the sounds, all
		// different, so getDuration alone tells which URL was opened.
		media(VOD + "1.mp4", 60000);
		media(VOD + "2.mp4", 90000);
		media(VOD + "3.mp4", 120000);
		media("http://www.study.example/sound/1011_1.mp3", 30000);
		media("http://www.study.example/sound/1011_2.mp3", 40000);
	}

	/**
	 * ShadowMediaPlayer looks up media by data source, so the URL is turned into the same
	 * DataSource the player builds; MediaInfo takes the duration and a 200 ms preparation delay.
	 */
	static void media(String url, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(durationMs, 200));
	}

	/**
	 * Runs every main-looper task due within ms of simulated time; shadow media players advance
	 * their position on that same clock.
	 */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** App start → My lectures → the page's moonchina://LectureListView?idx=5001 → the lecture's video list. */
	void openLecture() throws Exception {
		// waitFor's result is ignored here: the click below is attempted either way once the
		// permission button is shown or waiting ends.
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splash.findViewById(R.id.btn_permission_next).isShown();
			}
		});
		splash.findViewById(R.id.btn_permission_next).performClick();
		// MoonActivity is built from the intent the splash screen started, as the app would open
		// it.
		moonController = Robolectric.buildActivity(MoonActivity.class, AppTestSupport.nextStarted(splash)).setup();
		moon = moonController.get();
		AppTestSupport.openOrder(moon, "5001");
		// The half second lets the fragment switch to the video list before the fragment and its
		// views are read.
		idle(500);
		list = (VideoListFragment) moon.getCurrentFragment();
		root = list.getView();
		video = list.mVideoView;
	}

	/** Selects the row, presses the button that shows for it (Learn, Audio or Rhythm) and waits for playback. */
	void play(int row, View button) throws Exception {
		ListView rows = (ListView) root.findViewById(R.id.downlist_list);
		// Selecting a row is what makes that row's buttons appear, which the visibility check on
		// the next line relies on.
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return video.isPlaying();
			}
		}));
	}

	void click(int id) {
		root.findViewById(id).performClick();
	}

	void rotate(String qualifier) {
		RuntimeEnvironment.setQualifiers(qualifier);
		// With the new qualifiers applied, the activity receives the changed configuration, and
		// the idle lets the layout settle.
		moonController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		idle(500);
	}

	/**
	 * Returns a view of the log from index n on; taking n just before an action isolates the
	 * requests that action caused.
	 */
	static List<String> requestsSince(int n) {
		List<String> all = SchoolServer.requests();
		return all.subList(n, all.size());
	}

	@Test
	public void learnStreamsTheVideoAndSendsPlayTimeWhenItStops() throws Exception {
		openLecture();
		play(0, list.mBtnLiveLearn);
		assertEquals(60000, video.getDuration());
		Thread.sleep(1100); // PlayInfo counts wall-clock time, a second at least
		// The log size is taken before switching videos, so only requests caused by stopping the
		// first video are examined.
		final int n = SchoolServer.requests().size();
		play(1, list.mBtnLiveLearn);
		assertEquals(90000, video.getDuration());
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return requestsSince(n).toString().contains("view_log");
			}
		}));
		String log = requestsSince(n).toString();
		// The JSON sent escapes "/" as "\/", so the token appears in the log as 1kIm7Qx\/2aTz9w==.
		assertTrue(log, log.contains("\"token_user\":\"1kIm7Qx\\/2aTz9w==\"") && log.contains("\"extra_data\":\"20240101-0001|101|1011|streaming\""));
		assertTrue(AppTestSupport.visibleTexts(root).contains("강좌수 : 3강 | 수강률 : 34%"));
	}

	@Test
	public void offlinePlayTimeIsSavedForLater() throws Exception {
		openLecture();
		play(0, list.mBtnLiveLearn);
		Thread.sleep(1100);
		// Null network info for both mobile and Wi-Fi leaves the app with no connection when it
		// tries to send.
		ConnectivityManager cm = (ConnectivityManager) moon.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		int saved = savedOffline(), n = SchoolServer.requests().size();
		// Leaving the list stops playback; with no network the play time goes into the local table
		// and the failure flag is set, and no view_log request is made.
		moon.onBackPressed();
		idle(1000);
		assertTrue(moon.getCurrentFragment() instanceof MyLectureFragment);
		assertEquals(saved + 1, savedOffline());
		assertTrue(pref.get("isFailedSendPlaytime", false));
		assertFalse(requestsSince(n).toString().contains("view_log"));
	}

	/**
	 * Counts saved rows carrying this lecture's offline extra data whose first column is at least
	 * 1, which the 1.1-second sleep ensures.
	 */
	int savedOffline() {
		Cursor c = MoonDatabaseHelper.getSavedLifeTimeList(RuntimeEnvironment.getApplication());
		int count = 0;
		while (c.moveToNext())
			if (c.getString(3).equals("20240101-0001|101|1011|offline") && c.getLong(0) >= 1) count++;
		c.close();
		return count;
	}

	@Test
	public void controllerPlaysPausesSeeksSkipsAtTheSetSpeedAndResumes() throws Exception {
		pref.put("vodSpeed", 80);
		pref.put("vodSkipSec", 10);
		pref.put("isVodContinue", true);
		openLecture();
		play(0, list.mBtnLiveLearn);
		// A touch on the video shows the controller so its buttons and speed label can be checked.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(1000);
		View controls = root.findViewById(R.id.downlist_mediacontrol);
		// The test expects vodSpeed 80 to be shown as "1.4x" on the controller.
		assertTrue(AppTestSupport.visibleTexts(controls).contains("1.4x"));
		click(R.id.mediacontroller_play_pause);
		assertFalse(video.isPlaying());
		click(R.id.mediacontroller_play_pause);
		assertTrue(video.isPlaying());
		SeekBar bar = (SeekBar) root.findViewById(R.id.mediacontroller_seekbar);
		// Progress 500 is expected to land at 30000 ms in the 60000 ms video, half its length.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		idle(100);
		assertEquals(30000, video.getCurrentPosition(), 300);
		// With vodSkipSec 10, forward moves 30000 to about 40000 and backward returns it to about
		// 30000.
		click(R.id.mediacontroller_forward);
		idle(100);
		assertEquals(40000, video.getCurrentPosition(), 400);
		click(R.id.mediacontroller_backward);
		idle(100);
		int left = video.getCurrentPosition();
		assertEquals(30000, left, 500);
		// Switching to video 2 and back checks that isVodContinue resumes video 1 where it was
		// left.
		play(1, list.mBtnLiveLearn);
		play(0, list.mBtnLiveLearn);
		assertEquals(left, video.getCurrentPosition(), 500);
	}

	@Test
	public void bookmarksAreAddedListedJumpedToEditedAndDeleted() throws Exception {
		openLecture();
		play(0, list.mBtnLiveLearn);
		// After ten seconds of play the bookmark records 00:00:10.
		idle(10000);
		click(R.id.mediacontroller_bookmark);
		idle(100);
		AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(video.isPlaying());
		// The negative button is the save button in this dialog, and it stays disabled until a
		// title is typed.
		assertFalse(add.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
		((EditText) add.findViewById(R.id.bookmark_edit_title)).setText("성조");
		add.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Saving the bookmark must resume playback, which the idle allows for before the check.
		idle(5000);
		assertTrue(video.isPlaying());
		// A long click on the bookmark button opens the bookmark list panel.
		root.findViewById(R.id.mediacontroller_bookmark).performLongClick();
		idle(100);
		View panel = root.findViewById(R.id.downlist_bookmark_list);
		ListView marks = (ListView) panel.findViewById(R.id.bookmark_listview);
		assertEquals("[00:00:10, 성조]", AppTestSupport.visibleTexts(panel).toString());
		marks.performItemClick(marks.getChildAt(0), 0, 0);
		idle(100);
		// The jump goes to the 10-second mark; 100 ms of play then gives about 10100.
		assertEquals(10100, video.getCurrentPosition(), 300);
		assertFalse(list.mMediaController.isShowingBookmarkList());
		root.findViewById(R.id.mediacontroller_bookmark).performLongClick();
		idle(100);
		// A long click on an entry opens the edit dialog; its negative button saves the new title
		// and its neutral button deletes the entry.
		marks.getOnItemLongClickListener().onItemLongClick(marks, marks.getChildAt(0), 0, 0);
		AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.bookmark_edit_title)).setText("성조 연습");
		edit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertEquals("[00:00:10, 성조 연습]", AppTestSupport.visibleTexts(panel).toString());
		marks.getOnItemLongClickListener().onItemLongClick(marks, marks.getChildAt(0), 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(100);
		assertEquals(0, marks.getCount());
		// With the last bookmark deleted, the list panel closes.
		assertFalse(list.mMediaController.isShowingBookmarkList());
	}

	@Test
	public void anIncomingCallPausesTheVideoUntilTheCallEnds() throws Exception {
		openLecture();
		play(0, list.mBtnLiveLearn);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) moon.getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing and off-hook both keep the video paused; only the return to idle resumes it.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(100);
		assertFalse(video.isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		idle(100);
		assertFalse(video.isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle(100);
		assertTrue(video.isPlaying());
	}

	@Test
	public void abRepeatLoopsUntilCancelled() throws Exception {
		openLecture();
		play(0, list.mBtnLiveLearn);
		// Repeat is pressed at 5 s to set the start and at 8 s to set the end; two more seconds
		// must have looped back below 8000.
		idle(5000);
		click(R.id.mediacontroller_repeat);
		idle(3000);
		click(R.id.mediacontroller_repeat);
		idle(2000);
		assertTrue(video.getCurrentPosition() < 8000);
		// The third press cancels the loop, so five more seconds carry playback past 9000.
		click(R.id.mediacontroller_repeat);
		idle(5000);
		assertTrue(video.getCurrentPosition() > 9000);
	}

	@Test
	public void listPanelAndPrevReplayNext() throws Exception {
		openLecture();
		play(0, list.mBtnLiveLearn);
		list.mListPanel.findViewById(R.id.menu_btn).performClick();
		idle(500);
		// Translation 0 means the list panel is fully slid in.
		assertEquals(0f, list.mListPanel.getTranslationX(), 0f);
		ListView videos = (ListView) list.mListPanel.findViewById(R.id.player_list);
		videos.getAdapter().getView(1, null, videos).performClick();
		idle(500);
		assertEquals(90000, video.getDuration());
		assertTrue(video.isPlaying());
		// Idling 91 s runs past the 90 s video's end, which stops playback and shows the
		// end-of-video buttons.
		idle(91000);
		assertFalse(video.isPlaying());
		assertEquals(View.VISIBLE, root.findViewById(R.id.video_next_fragment).getVisibility());
		click(R.id.video_replay_fragment);
		idle(500);
		assertEquals(90000, video.getDuration());
		// Replay restarts the same 90 s video from near zero.
		assertTrue(video.getCurrentPosition() < 1000);
		idle(91000);
		// Prev goes from video 2 to video 1, whose 60 s length confirms it; after it ends, next
		// returns to video 2.
		click(R.id.video_prev_fragment);
		idle(500);
		assertEquals(60000, video.getDuration());
		idle(61000);
		click(R.id.video_next_fragment);
		idle(500);
		assertEquals(90000, video.getDuration());
		assertTrue(video.isPlaying());
	}

	@Test
	public void lockKeepsTheOrientationAndHidesTheControls() throws Exception {
		openLecture();
		play(0, list.mBtnLiveLearn);
		click(R.id.mediacontroller_lock);
		// Lock fixes the orientation to portrait and hides the controls; unlock returns to the
		// sensor orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, moon.getRequestedOrientation());
		assertEquals("잠금 상태 입니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, root.findViewById(R.id.mediacontroller_play_pause).getVisibility());
		click(R.id.mediacontroller_unlock);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, moon.getRequestedOrientation());
		assertEquals(View.VISIBLE, root.findViewById(R.id.mediacontroller_play_pause).getVisibility());
	}

	@Test
	public void dictionarySearchOpensAndComesBackToTheVideo() throws Exception {
		openLecture();
		play(0, list.mBtnLiveLearn);
		// Five seconds in, search opens the dictionary page and pauses; back returns the same list
		// fragment, and one second after pressing play the position is about 6000.
		idle(5000);
		click(R.id.mediacontroller_search);
		idle(500);
		assertTrue(moon.getCurrentFragment() instanceof EtcLinkFragment);
		assertEquals("[[page http://m.cndic.naver.com/?sLn=ko]]", AppTestSupport.visibleTexts(moon.getCurrentFragment().getView()).toString());
		moon.onBackPressed();
		idle(500);
		assertSame(list, moon.getCurrentFragment());
		click(R.id.mediacontroller_play_pause);
		idle(1000);
		assertTrue(video.isPlaying());
		assertEquals(6000, video.getCurrentPosition(), 500);
	}

	@Test
	public void shareShowsTheLecturesSnsPage() throws Exception {
		openLecture();
		click(R.id.downlist_vod_share); // the button stays INVISIBLE (VideoListFragment:676); its handler is the share
		ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		// The share dialog's page URL carries the lecture number, 101.
		assertEquals("http://www.lecture-server.example/app_api/ajax_app_api.php?mode=sns_layer&lec_no=101", share.getWebView().getUrl());
		share.getCloseButton().performClick();
		assertFalse(share.isShowing());
	}

	@Test
	public void audioAndRhythmPlayTheSoundsWithANotificationInTheBackground() throws Exception {
		openLecture();
		// The Audio button plays the 40 s sound and Rhythm the 30 s one, told apart by their
		// lengths.
		play(0, list.mBtnLiveAudio);
		assertEquals(40000, video.getDuration());
		assertEquals(View.VISIBLE, root.findViewById(R.id.downlist_player_audio_msg).getVisibility());
		NotificationManager nm = (NotificationManager) moon.getSystemService(Context.NOTIFICATION_SERVICE);
		// Pausing the activity keeps the sound playing and posts a notification; resuming removes
		// it.
		moonController.pause();
		assertTrue(video.isPlaying());
		assertEquals("MP3음원 파일이 재생 중 입니다",
				shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
		moonController.resume();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		play(0, list.mBtnLiveRhythm);
		assertEquals(30000, video.getDuration());
	}

	@Test
	public void rotationShowsTheVideoFullScreen() throws Exception {
		openLecture();
		play(0, list.mBtnLiveLearn);
		// Landscape hides the action bar, the bottom bar and the list, and shows the menu button;
		// portrait brings the action bar and list back.
		rotate("+land");
		assertFalse(moon.getActionBar().isShowing());
		assertEquals(View.GONE, moon.findViewById(R.id.incBottom).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.downlist_list).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.btn_menu).getVisibility());
		rotate("+port");
		assertTrue(moon.getActionBar().isShowing());
		assertEquals(View.VISIBLE, root.findViewById(R.id.downlist_list).getVisibility());
	}

	@Test
	public void learnOnMobileDataWithDataUseOffDoesNotPlay() throws Exception {
		// With data use switched off, the Learn tap must show the data-usage toast and leave the
		// video stopped.
		pref.put("isUseData", false);
		openLecture();
		ListView rows = (ListView) root.findViewById(R.id.downlist_list);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		list.mBtnLiveLearn.performClick();
		idle(1000);
		assertEquals(moon.getString(R.string.msg_check_data_usage), ShadowToast.getTextOfLatestToast());
		assertFalse(video.isPlaying());
	}

	/** PlayerUtil.play with a stream URL (a .MS4 file stops at the local DRM server's StartServer). */
	@Test
	public void videoPlayerActivityPlaysWithItsControllerAndLogsPlayTime() throws Exception {
		openLecture();
		// The player activity is built from the intent that PlayerUtil.play started, which carries
		// the stream URL and the order, lecture and video values.
		PlayerUtil.play(moon, VOD + "1.mp4", "1", "20240101-0001", "101", "1011");
		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
				shadowOf(moon).getNextStartedActivity()).setup();
		idle(1000);
		VideoView view = (VideoView) player.get().findViewById(R.id.video_view);
		assertTrue(view.isPlaying());
		assertEquals(60000, view.getDuration());
		Thread.sleep(1100);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The pause button is resolved from the framework's ids because it sits in the separate
		// window that Android's MediaController adds, so every window-manager view is searched for
		// it.
		int pause = Resources.getSystem().getIdentifier("pause", "id", "android"); // in the window Android's MediaController adds
		for (View w : ((ShadowWindowManagerImpl) Shadow.extract(player.get().getWindowManager())).getViews())
			if (w.findViewById(pause) != null)
				w.findViewById(pause).performClick();
		assertFalse(view.isPlaying());
		final int n = SchoolServer.requests().size();
		// Tearing the player down is what must send the i_log2 POST with the member's id and the
		// play-time extra data.
		player.pause().stop().destroy();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return requestsSince(n).toString().contains("POST /app/i_log2.php {\"user_id\":\"hsk_kim\"");
			}
		}));
		assertTrue(requestsSince(n).toString().contains("\"extra_data\":\"20240101-0001|101|1011\""));
	}
}
