/*
 * Worker thread that downloads one lecture video over a URLConnection and streams it through
 * TMS4Encrypt into a .MS4 file, with a footer that includes the device ID and Wi-Fi MAC read in
 * the constructor. While reading, it updates a progress notification and broadcasts progress
 * intents. At the end it either marks the vod row downloaded, or deletes the partial file (and on
 * failure also the vod row) and broadcasts a bare DELETE_ACTION intent.
 * MoonCore.nNumOfDownlodingThread counts running downloads across threads, and a thread that sees
 * it reach zero stops the download service. setStopFlag cancels from another thread.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import kr.braronex.app.no1hsk.MoonActivity;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;

public class DownloadOnDalviliaThread extends Thread implements Runnable {
	private Context mContext;

	private int nNotificationID;

	private String orderNo;
	private String lecNo;
	private int period;
	private int vNo;
	private String vodNo;
	private String itemLecNo;
	private String sLectureSubject;
	private String sFileUrl;
	private String sFilePath;
	private String sCypherVOD;

	private final String TAG = "TMS4DRM";
	private final String MS4 = ".MS4";

	/**
	 * Checked after each read; once set, the loop exits and the cancel branch below deletes the
	 * partial file but keeps the vod row.
	 */
	private boolean stopFlag = false;

	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	PendingIntent pIntent;

	public DownloadOnDalviliaThread(Context context, int nNotificationID,
			String orderNo, String lecNo, String itemLecNo, int period, int vNo,
			String vodNo, String sLectureSubject, String sFileUrl,
			String sFilePath) {
		mContext = context;

		this.nNotificationID = nNotificationID;

		this.orderNo = orderNo;
		this.lecNo = lecNo;
		this.period = period;
		this.vNo = vNo;
		this.vodNo = vodNo;
		this.itemLecNo = itemLecNo;
		this.sLectureSubject = sLectureSubject;
		this.sFileUrl = sFileUrl;
		this.sFilePath = sFilePath;
		// Example: a URL ending in /lec01.mp4 gives lec01.mp4.MS4; with no slash, lastIndexOf
		// returns -1 and the whole URL is used. This name is also the file_name key for the vod
		// update and delete below.
		sCypherVOD = sFileUrl.substring(sFileUrl.lastIndexOf("/") + 1,
				sFileUrl.length()) + MS4;

		mNotifyManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mContext.getApplicationContext());
		pIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext,
				MoonActivity.class), 0);
		// Reads device identifiers on the constructing thread, so run() can pass them straight to
		// the footer.
		setDeviceData();
	}

	public void run() {
		mBuilder.setTicker("다운로드를 시작합니다.")
				.setContentTitle("다운로드 준비중..")
				.setContentText(sLectureSubject).setContentInfo("-/100%")
				.setContentIntent(pIntent).setProgress(0, 0, true)
				.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true);
		// Shows an indeterminate bar until the first percent change replaces it.
		mNotifyManager.notify(nNotificationID, mBuilder.build());
		try {
			// Incremented inside try and decremented after the catch, so a download that ends in
			// success, cancel or an exception adjusts the count once each way.
			MoonCore.nNumOfDownlodingThread++;
			Log.i("Thread start",
					String.valueOf(MoonCore.nNumOfDownlodingThread));
			URL url = new URL(sFileUrl);

			URLConnection conex = url.openConnection();

			// A value of 0 makes the percent division below throw ArithmeticException, which ends
			// in the failure branch.
			int lenghtOfFile = conex.getContentLength();

			checkAndCreateDirectory(sFilePath);

			InputStream input = new BufferedInputStream(conex.getInputStream());

			byte buffer[] = new byte[1024];
			long total = 0;
			int readcount = 0;
			int[] nHandle = new int[1];
			int nRtn = 0;

			// The handle comes back in nHandle[0]; a nonzero result is passed to displayMessage
			// and the log, and the code continues.
			nRtn = TMS4Encrypt.TMS4ECreateFile(sFilePath + sCypherVOD, nHandle);

			if (nRtn != 0) {
				displayMessage("error. CreateFile. code : " + nRtn);
				Log.e(TAG, "CreateFile error code : " + nRtn);
			}

			int lastPercent = 0;
			while ((readcount = input.read(buffer, 0, 1024)) != -1
					&& !stopFlag) {
				total += readcount;
				// Example: 1,500,000 of 3,000,000 bytes gives 50.
				int percent = (int) (total * 100 / lenghtOfFile);

				if (lastPercent != percent) {
					// Tests the previous percent, not the new one, so updates fire when leaving an
					// even value: 0→1 notifies, 1→2 does not, 2→3 does. This roughly halves
					// notification and broadcast traffic.
					if (lastPercent % 2 == 0) {
						mBuilder.setContentTitle("다운로드 중..")
								.setContentText(sLectureSubject)
								.setContentInfo(String.valueOf(percent)
										+ "/100%")
								.setContentIntent(pIntent)
								.setProgress(100, percent, false);
						mNotifyManager.notify(nNotificationID, mBuilder.build());
					
						
						// The progress broadcast carries EXTRA_update 2 with lecNo and vNo, and
						// EXTRA_capacity as "bytes/total", e.g. "1500000/3000000".
						Intent progressIntent = new Intent("kr.braronex.app.no1hsk.DELETE_ACTION");
						progressIntent.putExtra("EXTRA_lecNo", lecNo);
						progressIntent.putExtra("EXTRA_update", 2);
						progressIntent.putExtra("EXTRA_vNo", vNo);
						progressIntent.putExtra("EXTRA_progress",
								String.valueOf(percent));
						progressIntent.putExtra(
								"EXTRA_capacity",
								String.valueOf(total) + "/"
										+ String.valueOf(lenghtOfFile));
						mContext.sendBroadcast(progressIntent);

					}
					lastPercent = percent;
				}

				nRtn = TMS4Encrypt.TMS4EWriteFile(buffer, readcount,
						nHandle[0]);

				// 쓰기 결과가 0이면 중단
				if (nRtn == 0)
					break;
			}

			// Zeroes the 12-hour HOUR field and the minutes while seconds and milliseconds stay.
			// nTime is that moment in Unix seconds and goes into the footer along with period + 1.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);

			int nTime = (int) (calendar.getTimeInMillis() / 1000);

			nRtn = TMS4Encrypt
					.TMS4EMakeFooter(nHandle[0], mHint, mImei, mMacAddress,
							"userID", "gatewayAddress", "WaterMark", nTime,
							period + 1, 0, 7);

			// Footer and close run on every path out of the loop, before the checks below decide
			// the outcome; their return codes are not examined.
			nRtn = TMS4Encrypt.TMS4ECloseHandle(nHandle[0]);

			input.close();
			// A write that stopped before the end of the stream is a failed download (the catch below).
			if (readcount != -1 && !stopFlag)
				throw new Exception("TMS4EWriteFile failed");

			if (stopFlag) {
				mBuilder.setContentTitle("다운로드를 취소하셨습니다.")
						.setContentText(sLectureSubject)
						.setContentIntent(pIntent).setProgress(0, 0, false);
				mNotifyManager.notify(nNotificationID, mBuilder.build());

				File f = new File(sFilePath + sCypherVOD);
				if (f.exists()) {
					f.delete();
				}
				mContext.sendBroadcast(new Intent("kr.braronex.app.no1hsk.DELETE_ACTION"));
			} else {
				mBuilder.setTicker(sLectureSubject + " - 다운로드 완료!")
						.setContentTitle("다운로드 완료!")
						.setContentText(sLectureSubject).setContentInfo("100/100%")
						.setProgress(0, 0, false)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setContentIntent(pIntent).setAutoCancel(true);
				mNotifyManager.notify(nNotificationID, mBuilder.build());

				SQLiteDatabase db = new MoonDatabaseHelper(mContext)
						.getWritableDatabase();
				// Marks the row whose file_name equals the encrypted name, which is what
				// DownloadFragment's down_flag=1 query lists.
				db.execSQL("UPDATE vod SET down_flag=1 WHERE file_name=?;",
						new Object[] { sCypherVOD });
				db.close();

				Intent completeIntent = new Intent("kr.braronex.app.no1hsk.DELETE_ACTION");
				completeIntent.putExtra("Download_Complete", true);
				completeIntent.putExtra("EXTRA_lecNo", lecNo);
				completeIntent.putExtra("EXTRA_orderNo", orderNo);
				completeIntent.putExtra("EXTRA_vodNo", vodNo);
				completeIntent.putExtra("EXTRA_itemLecNo", itemLecNo);
				mContext.sendBroadcast(completeIntent);
			}
		} catch (Exception e) {
			// Any exception after the first notification ends here, including a failed write. The
			// partial file and the current user's vod row for it are deleted.
			mBuilder.setContentTitle("다운로드 실패. 다시 시도해주세요")
					.setContentText(sLectureSubject).setContentInfo("")
					.setContentIntent(pIntent).setProgress(0, 0, false);
			mNotifyManager.notify(nNotificationID, mBuilder.build());

			File f = new File(sFilePath + sCypherVOD);
			if (f.exists()) {
				f.delete();
			}
			SQLiteDatabase db = new MoonDatabaseHelper(mContext)
					.getWritableDatabase();
			db.execSQL("DELETE FROM vod WHERE user_id=? AND file_name=?;",
					new Object[] { UserInformation.getUserID(), sCypherVOD });
			db.close();
			mContext.sendBroadcast(new Intent("kr.braronex.app.no1hsk.DELETE_ACTION"));
			e.printStackTrace();

		}
		MoonCore.nNumOfDownlodingThread--;
        Log.i("Thread finish", String.valueOf(MoonCore.nNumOfDownlodingThread));
        // Stops the service only when this thread sees the count at or below zero, so other
        // running downloads keep it alive.
        if(MoonCore.nNumOfDownlodingThread<=0) {
            Intent serviceIntent = new Intent("android.intent.action.downloadservice");
            mContext.stopService(serviceIntent);
        }
	}

	public void setStopFlag() {
		stopFlag = true;
	}

	String mImei = null;
	String mMacAddress = null;
	int mHint = 0;

	/**
	 * mHint starts at 1 when either identifier exists, then adds 8 for a device ID and 0x10 for a
	 * MAC, e.g. both give 0x19. Colons are stripped from the MAC. If both are null, mHint stays 0
	 * and only a log line is written.
	 */
	private void setDeviceData() {
		TelephonyManager tel = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		mImei = tel.getDeviceId();

		WifiManager wifi = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		mMacAddress = info.getMacAddress();

		if (mImei == null && mMacAddress == null) {
			Log.e(TAG, "imei && mac is null");
		} else {
			mHint = 1;

			if (mImei != null)
				mHint |= 8;
			if (mMacAddress != null) {
				mHint |= 0x10;
				mMacAddress = mMacAddress.replaceAll(":", "");
			}
		}

	}

	/**
	 * mkdirs also creates missing parents; its result is not checked, so a failure only surfaces
	 * when the encrypted file is created.
	 */
	public void checkAndCreateDirectory(String dirName) {
		File new_dir = new File(dirName);
		if (!new_dir.exists()) {
			new_dir.mkdirs();
		}
	}

	public void displayMessage(String message) {
		if (message != null) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
	}
}
