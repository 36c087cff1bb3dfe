/*
 * Recreates what the old app left behind: a moon.db holding one downloaded vod row and one
 * playtime row, with a user version stamped, plus an empty video file. A download is then started
 * in the app to raise the move dialog. The update path is expected to copy the video into the
 * app's own vod table, delete moon.db but keep the file, leave 101.png among the images, request
 * download_info, post the play log, and report down_yn=Y. Cancel is expected to delete both the
 * database and the file and report N. lastRow keeps @After from touching rows that existed before
 * the test.
 */
package kr.braronex.app.no1hsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.Callable;

import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.stub.SchoolServer;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The move from the old app's moon.db, offered when a download starts. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
	/**
	 * The old table stores the order in lec_no. The migrated row must carry it as order_no, and
	 * the playtime extra_data starts with it.
	 */
	static final String ORDER = "20240101-0001";
	MoonActivity moon;
	long lastRow;
	File oldDb;
	File oldVod;

	@ClassRule
	public static final ExternalResource server = AppTestSupport.schoolServer();

	/** hsk_kim is logged in; the old app left moon.db with one downloaded video of order 5001 and a play-time log. */
	@Before
	public void oldApp() throws Exception {
		KPsSharedPreferences pref = new KPsSharedPreferences(RuntimeEnvironment.getApplication());
		pref.login("hsk_kim", true, "kim1234", true, "김하나", true);
		pref.put("userToken", "1kIm7Qx/2aTz9w==");
		pref.put("isTutorialPortrait", true);
		SQLiteDatabase db = new MoonDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// IFNULL gives 0 for an empty table, so the later DELETE then removes every row above 0.
		lastRow = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), 0) FROM vod", null);
		db.close();
		oldDb = new File(MoonCore.getDBSavingPath() + "moon.db");
		db = SQLiteDatabase.openOrCreateDatabase(oldDb, null);
		// This is the old schema, whose columns differ from the app's vod table, for example v_no
		// and lec_no. migratedRows checks the renamed columns.
		db.execSQL("CREATE TABLE vod (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, cate TEXT, cate_title TEXT, lec_no TEXT, lec_title TEXT,"
				+ " period INTEGER, v_no TEXT, v_title TEXT, v_time TEXT, file_name TEXT, down_flag INTEGER)");
		db.execSQL("INSERT INTO vod VALUES (null, 'hsk_kim', '1', 'HSK 1급', ?, 'HSK 1급 한 번에 끝내기', 90, '1', '1강 인사와 성조', '12:30', '101_1.mp4.MS4', 1)",
				new Object[] { ORDER });
		db.execSQL("CREATE TABLE playtime (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, played_time INTEGER, begin_localtime TEXT, is_rhythm INTEGER, extra_data TEXT)");
		db.execSQL("INSERT INTO playtime VALUES (null, 'hsk_kim', 321, '20150610', 0, ?)", new Object[] { ORDER + "|101|1011|download" });
		db.setVersion(15043004);
		db.close();
		// An empty file is enough, because the tests check only that it exists.
		oldVod = new File(MoonCore.getVodSavingPath(RuntimeEnvironment.getApplication()), "101_1.mp4.MS4");
		oldVod.getParentFile().mkdirs();
		oldVod.createNewFile();
	}

	/** The app's DB outlives the test: the rows the migration made go. */
	@After
	public void dropMigratedRows() {
		SQLiteDatabase db = new MoonDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("DELETE FROM vod WHERE _id > ?", new Object[] { lastRow });
		db.close();
	}

	/** App start → My lectures → order 5001's video list → select a video and press Down: the update dialog. */
	AlertDialog startDownload() throws Exception {
		moon = AppTestSupport.launchApp();
		AppTestSupport.openOrder(moon, "5001");
		VideoListFragment list = (VideoListFragment) moon.getCurrentFragment();
		ListView rows = (ListView) list.getView().findViewById(R.id.downlist_list);
		// The click on position 1 uses a view built by the adapter, so the list need not be laid
		// out.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		list.getView().findViewById(R.id.downlist_live_down).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title check makes sure the latest dialog is the one raised by Down, not an earlier
		// one.
		assertEquals("안내", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	int migratedRows() {
		SQLiteDatabase db = new MoonDatabaseHelper(moon).getReadableDatabase();
		// Every migrated field must match for a row to count, so a partly wrong copy adds nothing.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM vod WHERE user_id='hsk_kim' AND order_no=? AND lec_no='101' AND vod_no=1011"
				+ " AND vod_title='1강 인사와 성조' AND file_name='101_1.mp4.MS4' AND down_flag=1", new String[] { ORDER });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void updateRebuildsTheDownloadsFromTheOldDb() throws Exception {
		AlertDialog dialog = startDownload();
		// The count is taken before the click, so leftover matching rows do not hide whether
		// exactly one row was added.
		final int before = migratedRows();
		// In this dialog the negative button starts the update, and the positive one cancels.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 업데이트
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf turns a null message into "null", which never matches, so waiting
				// continues.
				return done.isShowing() && "업데이트가 완료되었습니다.".equals(String.valueOf(shadowOf(done).getMessage()));
			}
		}));
		// Exactly one new matching row shows that the single old vod row was copied once.
		assertEquals(before + 1, migratedRows());
		assertFalse(oldDb.exists());
		assertTrue(oldVod.exists());
		assertTrue(new File(MoonCore.getImageSavingPath(moon), "101.png").exists());
		String asked = SchoolServer.requests().toString();
		assertTrue(asked.contains("GET /app_moon/ajax_app_moon.php?mode=download_info&userid=hsk_kim&order_no=" + ORDER));
		// The play log is posted as JSON, with played_time sent as the string "321", copied from
		// the old playtime row.
		assertTrue(asked.contains("POST /app_alt/i_log2.php {\"user_id\":\"hsk_kim\",\"objects\":[{\"played_time\":\"321\",\"begin_localtime\":\"20150610\",\"extra_data\":\""
				+ ORDER + "|101|1011|download\"}]}"));
		// The down_yn report can arrive after the completion dialog, so it is awaited separately.
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SchoolServer.requests().toString().contains("mode=download_yn&token_user=1kIm7Qx%2F2aTz9w%3D%3D&down_yn=Y");
			}
		}));
	}

	@Test
	public void cancelDeletesTheOldDownloads() throws Exception {
		AlertDialog dialog = startDownload();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 취소
		// The deletions are checked right after idling, while the server report is polled for.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(oldDb.exists());
		assertFalse(oldVod.exists());
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SchoolServer.requests().toString().contains("mode=download_yn&token_user=1kIm7Qx%2F2aTz9w%3D%3D&down_yn=N");
			}
		}));
	}
}
