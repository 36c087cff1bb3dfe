/*
 * Stores the app's local SQLite data: downloaded lecture videos, play-time records and a word quiz
 * list, with the video and play-time rows keyed to the user ID held in UserInformation. Nearly
 * every static method builds a fresh helper from a Context, opens the database, runs one query and
 * returns a value or a cursor, so callers need no instance. deleteVideosWithLecNo is the
 * exception: it uses an instance and its stored context. onCreate defines the three tables whose
 * column order insertWord and the cursor readers depend on. onUpgrade wipes both the tables and
 * the saved video and image folders when DB_VERS is raised.
 */
package kr.braronex.app.no1hsk.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.File;
import java.util.Calendar;

import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;

import org.json.JSONObject;

public class MoonDatabaseHelper extends SQLiteOpenHelper
{
	private static final String TAG = MoonDatabaseHelper.class.getSimpleName();
	
	/**
	 * Table names shared by the schema in onCreate, the drops in onUpgrade and most queries,
	 * though a few queries spell vod inline.
	 */
	public static final String 	TABLE_VOD			= "vod",
								TABLE_PLAY_TIME 	= "playtime",
								TABLE_WORD 	= "table_word";
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which erases all tables and
	 * downloaded files.
	 */
	public static final int 	DB_VERS				= 15043021;
	/**
	 * A full path rather than a bare name, so the database lives in the folder MoonCore chooses
	 * instead of the app's default database directory.
	 */
	public static final String	DB_NAME				= MoonCore.getDBSavingPath() + "moon_new.db";

	/**
	 * Kept for onUpgrade's preference and folder work and for the broadcast in
	 * deleteVideosWithLecNo.
	 */
	private Context mContext;
	
	public MoonDatabaseHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERS);
		mContext = context;
	}
	
	/**
	 * Runs the SQL before logging it, and the caller owns and must close the returned cursor.
	 */
	public Cursor query(SQLiteDatabase db, String query)
	{
		Cursor cursor = db.rawQuery(query, null);
		MLOG.d(TAG, "Executing Query: " + query);
		return cursor;
	}
	
	/**
	 * Tags the record with the current user ID and returns the new row id, or -1 if SQLite rejects
	 * the insert.
	 */
	public static long saveLifeTime(Context ctx, long played_time, String begin_localtime, int is_rhythm, String extra_data)
	{
		SQLiteDatabase db = new MoonDatabaseHelper(ctx).getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("user_id", UserInformation.getUserID());
		values.put("played_time", played_time);
		values.put("begin_localtime", begin_localtime);
		values.put("is_rhythm", is_rhythm);
		values.put("extra_data", extra_data);
		
		long result = db.insert(TABLE_PLAY_TIME, null, values);
		db.close();
		
		return result;
	}
	
	/**
	 * An aggregate without GROUP BY yields one row even when nothing matches, so an empty history
	 * gives a count of 0 and the summary is built as count, then formatted total time.
	 */
	public static String getSavedLifeTimeNormal(Context ctx)
	{
		SQLiteDatabase db = new MoonDatabaseHelper(ctx).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT COUNT(_id), SUM(played_time) FROM "+TABLE_PLAY_TIME+" WHERE user_id=? AND is_rhythm=0; ", new String[] { String.valueOf(UserInformation.getUserID()) });
		
		return cursor.moveToFirst()?
				(cursor.getInt(0)+"건, 총 "+KPsUtils.formatTime(cursor.getLong(1))):
				("저장된 내역이 없습니다.");
	}
	
	/**
	 * Column order here (0 played_time, 1 begin_localtime, 2 is_rhythm, 3 extra_data) is what the
	 * three counters below read by index; the caller must close the cursor.
	 */
	public static Cursor getSavedLifeTimeList(Context ctx)
	{
		SQLiteDatabase db = new MoonDatabaseHelper(ctx).getReadableDatabase();
		return db.rawQuery("SELECT played_time, begin_localtime, is_rhythm, extra_data FROM "+TABLE_PLAY_TIME+" WHERE user_id=?; ", new String[] { String.valueOf(UserInformation.getUserID()) });
	}
	
	/**
	 * Filters in Java on column 2. For rows (30,0), (45,1), (60,1) this returns 1.
	 */
	public static int getUnsentNormalPlaytimeCount(Context ctx)
	{
		Cursor cursor = getSavedLifeTimeList(ctx);
		int cnt=0;
		while(cursor.moveToNext())
			if(cursor.getInt(2) == 0)
				cnt++;
		cursor.close();
		
		return cnt;
	}
	
	/**
	 * Same scan as the normal count but keeps is_rhythm 1 rows. For rows (30,0), (45,1), (60,1) it
	 * returns 2.
	 */
	public static int getUnsentRhythmPlaytimeCount(Context ctx)
	{
		Cursor cursor = getSavedLifeTimeList(ctx);
		int cnt=0;
		while(cursor.moveToNext())
			if(cursor.getInt(2) == 1)
				cnt++;
		cursor.close();
		
		return cnt;
	}
	
	/**
	 * Sums played_time of rhythm rows in an int. For rows (30,0), (45,1), (60,1) it returns 105.
	 */
	public static int getUnsentRhythmPlaytimeDurationTotal(Context ctx)
	{
		Cursor cursor = getSavedLifeTimeList(ctx);
		int sec=0;
		while(cursor.moveToNext())
			if(cursor.getInt(2) == 1)
				sec += cursor.getInt(0);
		cursor.close();
		
		return sec;
	}
	
	/**
	 * In SQLite a bare column next to MAX comes from the row holding the maximum. down_date is
	 * TEXT, so "latest" means greatest by string comparison. With no downloads the single row is
	 * all NULL and null is returned.
	 */
	public static String getLastDownloadedFileLecNo(Context ctx)
	{
		SQLiteDatabase db = new MoonDatabaseHelper(ctx).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT MAX(down_date) as down_date, lec_no FROM "+TABLE_VOD+" WHERE user_id=? AND down_flag=1 ;", new String[] { String.valueOf(UserInformation.getUserID()) });
		
		String returnValue = null;
		if (cursor.moveToFirst())
			returnValue = cursor.getString(1);
		
		cursor.close();
		
		return returnValue;
	}
	
	/**
	 * Same query shape as getLastDownloadedFileLecNo, returning order_no of the most recent
	 * download instead.
	 */
	public static String getLastDownloadedFileOrderNo(Context ctx)
	{
		SQLiteDatabase db = new MoonDatabaseHelper(ctx).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT MAX(down_date) as down_date, order_no FROM "+TABLE_VOD+" WHERE user_id=? AND down_flag=1 ;", new String[] { String.valueOf(UserInformation.getUserID()) });
		
		String returnValue = null;
		if (cursor.moveToFirst())
			returnValue = cursor.getString(1);
		
		cursor.close();
		
		return returnValue;
	}
	
	/**
	 * GROUP BY collapses the files of one lecture into a single row, so the row count is the
	 * number of distinct downloaded lectures.
	 */
	public static int getDownloadedLecCount(Context ctx)
	{
		SQLiteDatabase db = new MoonDatabaseHelper(ctx).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT lec_no FROM "+TABLE_VOD+" WHERE user_id=? AND down_flag=1 GROUP BY lec_no", new String[] { String.valueOf(UserInformation.getUserID()) });
		int ret = cursor.getCount();
		
		cursor.close();
		
		return ret;
	}
	
	/**
	 * Removes only the current user's play-time rows and returns how many were deleted.
	 */
	public static int deleteSavedLifeTime(Context ctx)
	{
		SQLiteDatabase db = new MoonDatabaseHelper(ctx).getWritableDatabase();
		
		return db.delete(TABLE_PLAY_TIME, "user_id=?", new String[] { UserInformation.getUserID() });
	}
	
	/**
	 * REPLACE on the word primary key overwrites an existing entry instead of failing. Values are
	 * positional, so they must match table_word's column order in onCreate. Missing JSON keys
	 * become an empty string, or 0 for answer.
	 */
	public static void insertWord(Context ctx, JSONObject decodedJson)
	{
		SQLiteDatabase db = new MoonDatabaseHelper(ctx).getWritableDatabase();
		
		String sql = "REPLACE INTO table_word VALUES (?,?,?,?,?,?,?,?);";
		
		db.execSQL(sql, new Object[] {
				decodedJson.optString("word"),
				decodedJson.optString("mean0"),
				decodedJson.optString("mean1"),
				decodedJson.optString("mean2"),
				decodedJson.optString("sound0"),
				decodedJson.optString("sound1"),
				decodedJson.optString("sound2"),
				decodedJson.optInt("answer") });
		db.close();
	}
	
	/**
	 * Returns null when the word table is empty.
	 */
	public static JSONObject getRandomWord(Context ctx)
	{
		SQLiteDatabase db = new MoonDatabaseHelper(ctx).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_WORD+" ORDER BY RANDOM() LIMIT 1;", null);
		JSONObject obj = null;
		
		if(cursor.moveToFirst())
		{
			obj = cursorToJson(cursor);
		}
		
		cursor.close();
		db.close();
		
		return obj;
	}
	
	/**
	 * Copies each column of the current row under its column name. NULL and blob columns fall into
	 * the default branch and are left out. A failed put is logged per column, so the remaining
	 * columns are still copied.
	 */
	static JSONObject cursorToJson(Cursor c)
	{
		JSONObject retVal = new JSONObject();
		String cName;
		for (int i = 0; i < c.getColumnCount(); i++)
		{
			cName = c.getColumnName(i);
			try
			{
				switch (c.getType(i))
				{
					case Cursor.FIELD_TYPE_INTEGER:
						retVal.put(cName, c.getInt(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						retVal.put(cName, c.getFloat(i));
						break;
					case Cursor.FIELD_TYPE_STRING:
						retVal.put(cName, c.getString(i));
						break;
					default:
						break;
				}
			} catch (Exception e)
			{
				Log.e(TAG, "Exception converting cursor column to json field: " + cName);
			}
		}
		return retVal;
	}
	
	/**
	 * Runs only when the database file does not yet exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE "+TABLE_VOD+" ( _id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, cate TEXT, cate_kor TEXT, lec_no TEXT, lec_title TEXT, period INTEGER, vod_no INTEGER, vod_title TEXT, vod_time TEXT, file_name TEXT, gang_no INTEGER, order_no INTEGER, is_rhythm INTEGER, lec_sum TEXT, save_path TEXT, down_date TEXT, down_flag INTEGER);");
		db.execSQL("CREATE TABLE "+TABLE_PLAY_TIME+" ( _id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT,played_time INTEGER, begin_localtime TEXT, is_rhythm INTEGER, extra_data TEXT);");
		db.execSQL("CREATE TABLE "+TABLE_WORD+" ( word TEXT PRIMARY KEY, mean0 TEXT,mean1 TEXT, mean2 TEXT, sound0 TEXT, sound1 TEXT, sound2 TEXT, answer INTEGER);");
		
		MLOG.d(TAG, "onCreate Called.");
	}
	
	/**
	 * Every raise of the version discards all stored rows rather than migrating them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		MLOG.d(TAG, "Upgrade: Dropping Table and Calling onCreate");
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_VOD));
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_PLAY_TIME));
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_WORD));

		onCreate(db);
		
		// The saving-path getters depend on the isDeviceMemory preference, so it is forced to each
		// value in turn to clear both locations, then restored last so the user's choice survives.
		KPsSharedPreferences pref = new KPsSharedPreferences(mContext);
		boolean savedPref = pref.get("isDeviceMemory", true);
		
		pref.put("isDeviceMemory", true);
		KPsUtils.deleteDirectoryAndFile(new File(MoonCore.getVodSavingPath(mContext)));
		KPsUtils.deleteDirectoryAndFile(new File(MoonCore.getImageSavingPath(mContext)));
		
		pref.put("isDeviceMemory", false);
		KPsUtils.deleteDirectoryAndFile(new File(MoonCore.getVodSavingPath(mContext)));
		KPsUtils.deleteDirectoryAndFile(new File(MoonCore.getImageSavingPath(mContext)));
		
		pref.put("isDeviceMemory", savedPref);
	}
	
	/** 선택된 강의 다운로드 영상 삭제 */
	public void deleteVideosWithLecNo(String lec_no)
	{
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT save_path, file_name FROM " + MoonDatabaseHelper.TABLE_VOD + " WHERE lec_no=?", new String[] { String.valueOf(lec_no) });
		
		while(cursor.moveToNext())
		{
			db.execSQL("DELETE FROM " + MoonDatabaseHelper.TABLE_VOD + " WHERE file_name=?;", new Object[] { String.valueOf(cursor.getString(1)) });
			
			// Plain concatenation, so save_path must already end with a separator.
			String filePath = cursor.getString(0)+cursor.getString(1);
			File vodFile = new File(filePath);
			if (vodFile.exists()) 
				vodFile.delete();
		}
		
		cursor.close();
		db.close();
		
		// Sent after the database is closed, so receivers reading the table see the deletions.
		Intent i = new Intent("kr.braronex.app.no1hsk.DELETE");
		mContext.sendBroadcast(i);
	}
	
	/**
	 * Returns an empty string when the current user has no row for that lecture, and only the
	 * first match otherwise.
	 */
	public static String getOrderNoByLecNo(String lec_no, Context context)
	{
		SQLiteDatabase rdb = new MoonDatabaseHelper(context).getReadableDatabase();
		String order_no = "";
		
		Cursor cs = rdb.rawQuery("SELECT order_no FROM vod WHERE user_id=? AND lec_no=?;",
				new String[] { String.valueOf(UserInformation.getUserID()), String.valueOf(lec_no) });
		if(cs != null)
		{
			if(cs.moveToFirst())
				order_no = cs.getString(0);
			
			cs.close();
		}
		rdb.close();
		
		return order_no;
	}
	
	/**
	 * Mirror of getOrderNoByLecNo with the lookup reversed; also yields an empty string when
	 * nothing matches.
	 */
	public static String getLecNoByOrderNo(String order_no, Context context)
	{
		SQLiteDatabase rdb = new MoonDatabaseHelper(context).getReadableDatabase();
		String lec_no = "";
		
		Cursor cs = rdb.rawQuery("SELECT lec_no FROM vod WHERE user_id=? AND order_no=?;",
				new String[] { String.valueOf(UserInformation.getUserID()), String.valueOf(order_no) });
		if(cs != null)
		{
			if(cs.moveToFirst())
				lec_no = cs.getString(0);
			
			cs.close();
		}
		rdb.close();
		
		return lec_no;
	}
	
	/**
	 * Only the first downloaded row's period is compared, so the method stops early when that row
	 * already holds the new value or when no downloaded row exists.
	 */
	public static void updatePeriod(int period, String lec_no, Context context)
	{
		SQLiteDatabase rdb = new MoonDatabaseHelper(context).getReadableDatabase();
		Cursor cs = rdb.rawQuery("SELECT period, file_name, save_path FROM vod WHERE user_id=? AND lec_no=? AND down_flag=1;",
				new String[] { String.valueOf(UserInformation.getUserID()), String.valueOf(lec_no) });
		
		cs.moveToFirst();
		if(cs.getCount() == 0)
		{
			cs.close();
			rdb.close();
			
			return;
		}
		
		if(cs.getInt(0) == period)
		{
			cs.close();
			rdb.close();
			
			return;
		}
		
		SQLiteDatabase wdb = new MoonDatabaseHelper(context).getWritableDatabase();
		// The UPDATE matches lec_no alone, so rows of every user for that lecture get the new
		// period.
		wdb.execSQL("UPDATE vod SET period='" + period + "' WHERE lec_no=?;", new Object[] { String.valueOf(lec_no) });
		wdb.close();
		
		DeviceData deviceData = new DeviceData(context);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Calendar.HOUR is the 12-hour field, so the AM/PM half is kept, and seconds and
		// milliseconds are not cleared.
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		// Epoch seconds, cast to int for the recrypt call.
		int nTime = (int) (calendar.getTimeInMillis() / 1000);
		
		// re-encrypt every downloaded file of the lecture with the new period
		do
		{
			// The cursor is still on its first row from moveToFirst, and the do-while therefore
			// processes that row before advancing. A nonzero return is only logged, and the loop
			// goes on to the next file.
			int nRtn = TMS4Encrypt.TMS4EPolicyRecrypt(cs.getString(2) + cs.getString(1),deviceData.getDeviceID(), deviceData.getMacAddress(), period+1, false, 0, false, 258, nTime);
			MLOG.i("Dalvilia", "Policy Recrypt Return : " + nRtn);
			if (nRtn != 0)
				MLOG.e("TAG", "TMS4EMakeFooter error code : " + nRtn);
		}
		while(cs.moveToNext());

		cs.close();
		rdb.close();
	}
}
