/*
 * Moves downloaded lecture videos recorded in an older database file, moon.db, into the database
 * opened through MoonDatabaseHelper, while a progress dialog is shown. doInBackground runs four
 * steps in a fixed order on the worker thread. First it clears the saved image folder. It then
 * rebuilds a vod row for each old downloaded file that still exists, matching it against download
 * info fetched from the server for each order. Next it posts the old play-time records, and it
 * deletes moon.db only when nothing has failed. Each step and HTTP callback reports problems
 * through the shared mFailFlag, which onPostExecute reads to choose between a completion dialog
 * with the mOnComplete callback and a failure toast.
 */
package kr.braronex.app.no1hsk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrationTask extends AsyncTask<Void, Integer, Void> {
    KPsSharedPreferences pref;

    /**
     * Number of old downloaded files found on storage in step1; it is the denominator of the
     * progress percentage.
     */
    int mTotalVodCount = 0;
    /**
     * Rows inserted into the new database so far; 3 of 4 files gives 75%.
     */
    int mFinishedVodCount = 0;
    /**
     * Directory prefix that old file names are appended to; set once in the constructor and also
     * stored as save_path in each new row.
     */
    String mVodPath = "";

    Context mContext;
    ProgressDialog mProgressDialog;
    Runnable mOnComplete;

    static final String TAG = "Migration";
    /**
     * Raised by failing steps or HTTP callbacks and never cleared; it blocks deletion of moon.db
     * and selects the failure toast.
     */
    boolean mFailFlag = false;

    public MigrationTask(Context context, Runnable onComplete) {
        super();
        mContext = context;

        pref = new KPsSharedPreferences(mContext);

        mProgressDialog = new ProgressDialog(mContext);
        mOnComplete = onComplete;

        // isDeviceMemory is forced to true only around the getVodSavingPath call and then put back
        // to its earlier value (true if unset), so the path is read under that setting without
        // changing the saved choice.
        boolean prevPreference = pref.get("isDeviceMemory", true);
        pref.put("isDeviceMemory", true);
        mVodPath = MoonCore.getVodSavingPath(mContext);
        pref.put("isDeviceMemory", prevPreference);
    }

	@Override
	protected void onPreExecute() {
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage("강좌 업데이트 중 0%");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

        // values[0] is the whole percentage computed in handleJsonResponse, from 0 to 100.
        mProgressDialog.setProgress(values[0]);
        mProgressDialog.setMessage("강좌 업데이트 중 " +values[0] + "%");
	}

    @Override
    protected Void doInBackground(Void... params) {
        // Images are wiped before step1, so handleJsonResponse finds no saved thumbnail and
        // downloads a fresh one for each migrated lecture.
        step0_deleteOldImages();
        step1_doCoreWork();
        step2_sendLifeTime();
        // The old database is kept whenever an earlier step raised mFailFlag, so its data is still
        // on disk after a failed run.
        if (!mFailFlag) {
            step3_deleteOldDB();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mProgressDialog.dismiss();

        if (!mFailFlag) {
            AlertDialog.Builder altDialog = new AlertDialog.Builder(mContext);
            altDialog.setMessage("업데이트가 완료되었습니다.");
            altDialog.setPositiveButton("확인", null);
            altDialog.show();

            if (mOnComplete != null) {
                mOnComplete.run();
            }
        } else {
            Toast.makeText(mContext, "업데이트 실패", Toast.LENGTH_SHORT).show();
        }

        Intent i = new Intent("kr.braronex.app.no1hsk.DELETE");
        mContext.sendBroadcast(i);

        super.onPostExecute(result);
    }

    private void step1_doCoreWork() {
	// 1 from android memory

        SQLiteOpenHelper helper = getOldDBHelper();
        SQLiteDatabase db = helper.getReadableDatabase();

        // Only rows with down_flag=1 are candidates; each gives the order number used for the
        // server request, the title used for matching and the file name checked on storage.
        Cursor cursor = db.rawQuery("SELECT lec_no, v_title, file_name FROM vod WHERE down_flag=1", null);

        final Map<String, ArrayList<String>> orderNo_vodTitles = new HashMap<>();

        mTotalVodCount = 0;
        mFinishedVodCount = 0;

        while (cursor.moveToNext()) {
        // for each vod file
            String order_no = cursor.getString(0);
            // Backticks in stored titles are turned back into apostrophes so they compare equal to
            // the decoded server subjects; new rows store them with backticks again.
            String vod_title = cursor.getString(1).replace("`", "'");
            String file_name = cursor.getString(2);

            // 1.1 exist in storage
            File vod = new File(mVodPath + file_name);
            // Files missing from storage are neither collected nor counted, so they are not
            // migrated and not part of the progress total.
            if (vod.exists() == true) {
                if (orderNo_vodTitles.containsKey(order_no)) {
                    orderNo_vodTitles.get(order_no).add(vod_title);
                }
                else {
                    ArrayList<String> vodTitles = new ArrayList<>();
                    vodTitles.add(vod_title);

                    orderNo_vodTitles.put(order_no, vodTitles);
                }

                mTotalVodCount++;
            }
        }

        cursor.close();
        db.close();

		// 2 get download info with order_no
        String id = pref.getUserID();
        String format = "http://www.lecture-site.example/app_moon/ajax_app_moon.php?mode=download_info&userid=%s&order_no=%s";

        // One download_info request is made per distinct order number; the titles kept for that
        // order decide which returned entries are inserted.
        Set<String> orderNos = orderNo_vodTitles.keySet();
        for (String order_no : orderNos) {
            String encodedId = "";
            String encodedOrderNo = "";
            try {
                encodedId = URLEncoder.encode(id, "UTF-8");
                encodedOrderNo = URLEncoder.encode(order_no, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mFailFlag = true;
            }

            final String url = String.format(format, encodedId, encodedOrderNo);

            // SyncHttpClient runs the request and its callbacks on the calling thread, so each
            // response is handled before the next order is requested and before step2 starts.
            SyncHttpClient client = new SyncHttpClient();
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);

                    Log.d(TAG, "onFailure " + responseString + " " + url);
                    mFailFlag = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    Log.d(TAG, "onFailure " + errorResponse + " " + url);
                    mFailFlag = true;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    Log.d(TAG, "onFailure " + errorResponse + " " + url);
                    mFailFlag = true;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    handleJsonResponse(response, orderNo_vodTitles);
                }
            };

            client.get(url, handler);
        }
    }

    /**
     * Inserts one new vod row for each server entry whose order number and decoded subject match a
     * title collected in step1, and fetches the lecture thumbnail from the first entry when none
     * is saved. An error on one entry raises mFailFlag and moves on to the next; the writable
     * database is opened per response and closed at the end.
     */
    private void handleJsonResponse(JSONArray response, final Map<String, ArrayList<String>> orderNo_vodTitles) {
        // 2.1 insert new row
        SQLiteDatabase newDB = new MoonDatabaseHelper(mContext).getWritableDatabase();

        for (int i = 0; i < response.length(); ++i) {
            JSONObject obj = response.optJSONObject(i);
            try {
                String lec_no = obj.optString("lec_no");

                // Only element 0 drives the thumbnail download, using its lec_no and lec_img.
                if (i == 0) {
                    // 2.1.3 download lec_img
                    String lec_img = URLDecoder.decode(obj.optString("lec_img", ""), "UTF-8");
                    lec_img = "http://lecture-site.example/" + lec_img;

                    String imgPath = MoonCore.getThumbPathOfLecNo(lec_no, mContext);
                    if (imgPath == null) {
                        downloadImage(lec_img, lec_no);
                    }
                }

                String order_no = obj.optString("order_no");
                String vod_title = URLDecoder.decode(obj.optString("subject"), "UTF-8");
                ArrayList<String> downloadedVodTitles = orderNo_vodTitles.get(order_no);
                // Entries with no matching file from the old database are skipped, so only videos
                // actually on storage get rows.
                if (downloadedVodTitles == null || !downloadedVodTitles.contains(vod_title)) {
                    continue;
                }

                // 2.1.1 insert playlist info

                String user_id = pref.getUserID();
                String cate = obj.optString("cate");
                String cate_kor = URLDecoder.decode(obj.optString("cate_kor"), "UTF-8");
                String lec_title = URLDecoder.decode(obj.optString("title"), "UTF-8");
                String period = obj.optString("period");
                String vod_no = obj.optString("vod_no");
                String vod_time = obj.optString("vod_time1");

                String source = URLDecoder.decode(obj.optString("vodapp"), "UTF-8");
                // The stored file name is the last path segment of the decoded vodapp value plus
                // .MS4; for example a/b/lesson01 becomes lesson01.MS4.
                String file_name = source.substring(source.lastIndexOf("/") + 1) + ".MS4";

                String gang_no = obj.optString("no");
                // rhythm_type Y maps to 1; anything else, including a missing value, maps to 0.
                String rhythmType = obj.optString("rhythm_type").equals("Y") ? "1" : "0";
                String lec_sum = URLDecoder.decode(obj.optString("lec_sum"), "UTF-8");
                String save_path = mVodPath;
                String down_date = getNowTime();
                String down_flag = "1";

                // Sixteen placeholders follow the null id, matching the sixteen values below in
                // column order; down_flag is written as the literal 1.
                String sql = "INSERT INTO vod VALUES (null,?,?,?,?,?," +
                        "?,?,?,?,?,?,?,?,?,?,?," +
                        down_flag + ");";
                newDB.execSQL(sql, new Object[]{
                        user_id,
                        cate,
                        cate_kor.replace("'", "`"),
                        lec_no,
                        lec_title.replace("'", "`"),
                        period,
                        vod_no,
                        vod_title.replace("'", "`"),
                        vod_time,
                        file_name,
                        gang_no,
                        order_no,
                        rhythmType,
                        lec_sum,
                        save_path,
                        down_date});

                mFinishedVodCount++;
                // A row is inserted only after a title match, which needs at least one counted
                // file, so mTotalVodCount is at least 1 here; 3 of 4 gives (3/4)*100 = 75.
                int progress = (int) (((float)mFinishedVodCount/mTotalVodCount) * 100);
                publishProgress(progress);
            }
            catch (Exception e) {
                e.printStackTrace();
                mFailFlag = true;
            }
        }

        newDB.close();
    }

    private boolean step0_deleteOldImages() {
        File imageFolder = new File(MoonCore.getImageSavingPath(mContext));
        KPsUtils.deleteDirectoryAndFile(imageFolder);
        return true;
    }

    /**
     * Sends the current user's play-time rows from the old database as one JSON object holding
     * user_id and an objects array of played_time, begin_localtime and extra_data. With no rows
     * nothing is sent. The response is not inspected and JSON or encoding errors are only printed,
     * so this step never raises mFailFlag and always returns true.
     */
    private boolean step2_sendLifeTime() {
        try {
            // 기본 Object
            final JSONObject jsonParams = new JSONObject();
            JSONArray arrObjects = new JSONArray();

            // 재생 시간
            SQLiteOpenHelper helper = getOldDBHelper();
            SQLiteDatabase oldDB = helper.getReadableDatabase();
            Cursor cursor = oldDB.rawQuery("SELECT played_time, begin_localtime, extra_data FROM playtime WHERE user_id=?; ",
                    new String[]{String.valueOf(UserInformation.getUserID())});
            if (cursor.getCount() <= 0) {
                cursor.close();
                oldDB.close();
            }
            else {
                while (cursor.moveToNext()) {
                    JSONObject misc = new JSONObject();
                    misc.put("played_time", cursor.getString(0));
                    misc.put("begin_localtime", cursor.getString(1));
                    misc.put("extra_data", cursor.getString(2));
                    // JSONObject.put with a null value removes the key, so a null begin_localtime
                    // column leaves it absent and today's date is used.
                    if (!misc.has("begin_localtime")) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
                        // yyyyMMdd in GMT+9; Calendar months start at 0, so MONTH + 1 gives 01 to
                        // 12.
                        String today = String.format("%1$04d%2$02d%3$02d",
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.DATE));
                        misc.put("begin_localtime", today);
                    }
                    arrObjects.put(misc);
                }
                cursor.close();
                oldDB.close();

                jsonParams.put("user_id", UserInformation.getUserID());
                jsonParams.put("objects", arrObjects);

                StringEntity strRawEntity = new StringEntity(jsonParams.toString());
                strRawEntity.setContentType(new BasicHeader("Content-Type",
                        "application/json"));


                AsyncHttpClient client = new SyncHttpClient();
                client.post(mContext,
                        "http://lecture-site.example/app_alt/i_log2.php",
                        strRawEntity,
                        "application/json",
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                            }
                        });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return true;
    }

    private void step3_deleteOldDB() {
        // A moon.db that is already gone counts as success; only a failed delete raises mFailFlag.
        String path = MoonCore.getDBSavingPath() + "moon.db";
        File file = new File(path);
        if (file.exists()) {
            boolean deleted  = file.delete();
            if (deleted == false) {
                mFailFlag = true;
            }
        }
    }

	/**
	 * Streams the image at lec_img into the image saving folder in 1 KB chunks, creating the
	 * folder if needed. The file name is lec_no plus everything from the last dot of the URL, so
	 * lec_no 12 with .../a.jpg gives 12.jpg. Any exception raises mFailFlag, which keeps moon.db.
	 */
	private void downloadImage(String lec_img, String lec_no) {
		try {
			URL url = new URL(lec_img);
			URLConnection conex = url.openConnection();

            String path = MoonCore.getImageSavingPath(mContext);
            File new_dir = new File(path);
            if (!new_dir.exists()) {
                new_dir.mkdirs();
            }

			String fileName = lec_no + lec_img.substring(lec_img.lastIndexOf('.'));
			InputStream input = new BufferedInputStream(conex.getInputStream());
			OutputStream output = new FileOutputStream(path + fileName);
			
			byte data[] = new byte[1024];
			int count;
			
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			
			output.flush();
			output.close();
			input.close();
			
			Log.i(TAG, "downloading. done");
		} catch(Exception e) {
			e.printStackTrace();
            mFailFlag = true;
		}
	}

    /**
     * Opens moon.db from the database saving path with empty onCreate and onUpgrade callbacks, so
     * the helper neither creates nor migrates tables. Each call makes a new helper, and callers
     * close the database they open.
     */
    private SQLiteOpenHelper getOldDBHelper() {
        String DB_NAME = MoonCore.getDBSavingPath() + "moon.db";
        final int DB_VERSION_MOON = 15043004;
        SQLiteOpenHelper helper = new SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION_MOON) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };

        return helper;
    }

    /**
     * Current GMT+9 time as 14 digits, yyyyMMddHHmmss, stored as down_date.
     */
    private String getNowTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
        String time = String.format("%04d%02d%02d%02d%02d%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        return time;
    }
}
