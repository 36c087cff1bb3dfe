/*
 * Stops or removes a downloaded lecture video, based on a JSON string in the "extraData" intent
 * extra. onStartCommand parses that string into the shared fields and builds a numeric id from the
 * lecture and video numbers. When "isDownloadingOrDone" is true, which is the default, it either
 * stops the task registered under that id in saTask or deletes the stored file and broadcasts
 * DELETE_ACTION.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageButton;

import java.io.File;

import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.libs.MLOG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 다운로드 서비스.
 */
public class DownloadService extends Service {
	public static final String LOG_TAG = "Vod Downloader";

	Context context;
	File rootDir = Environment.getExternalStorageDirectory();

    String sFileURL;
    String sFileName;
	String sVodSubject;
	int nNotificationID;
	ImageButton ib;
	JSONObject recvMap;

	SparseArray<DownloadOnDalviliaThread> saTask = new SparseArray<DownloadOnDalviliaThread>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MLOG.i("slog", "onStartCommand() " +startId);
		context = this;
		if (intent == null) // 프로세스가 죽은 뒤 시스템이 다시 시작함: 할 일이 없다
			return START_STICKY;
		try {
			recvMap = new JSONObject(intent.getStringExtra("extraData"));
			if(TextUtils.isEmpty(recvMap.optString("lecNo"))){
				// The two numbers are joined as text and then parsed, so lecNo "12" and v_no "345"
				// give 12345. Non-digit text, or a result above Integer.MAX_VALUE, throws
				// NumberFormatException and skips the rest of the block.
				nNotificationID = Integer.valueOf(intent.getStringExtra("lecNo") + recvMap.getString("v_no"));
			} else {
				nNotificationID = Integer.valueOf(recvMap.getString("lecNo") + recvMap.getString("v_no"));
			}
			// The intent's lecNo always overwrites the JSON value here, so sFileName is built from
			// it.
			recvMap.put("lecNo", intent.getStringExtra("lecNo"));
			MLOG.i("notiID" , String.valueOf(nNotificationID));
			sVodSubject = recvMap.getString("v_subject");
			sFileURL = recvMap.getString("vod1");
            // lecNo "7" with a URL ending in "/b.mp4" gives "7__b.mp4".
            sFileName = recvMap.get("lecNo") + "__" + sFileURL.substring(sFileURL.lastIndexOf("/") + 1,sFileURL.length());
			
			if(intent.getBooleanExtra("isDownloadingOrDone", true)){ // 받는 중이면 중단, 받은 파일이면 삭제
				if (saTask.get(nNotificationID) != null) {
					saTask.get(nNotificationID).setStopFlag();
					saTask.delete(nNotificationID);
				} else {
					// A file is deleted only when the name has no directory part, so the path
					// stays inside MoonCore.sVodStorage.
					if (sFileName.equals(new File(sFileName).getName())) {
						File f = new File(MoonCore.sVodStorage + sFileName);
						f.delete();
					}
					sendBroadcast(new Intent("kr.braronex.app.no1hsk.DELETE_ACTION"));
				}
				// The service stops itself only once MoonCore reports no running download threads.
				if (MoonCore.nNumOfDownlodingThread <= 0) {
					stopSelf();
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		MLOG.i("slog", "onDestroy()");
		super.onDestroy();
	}
}
