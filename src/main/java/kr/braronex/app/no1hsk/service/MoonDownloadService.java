/*
 * Downloads queued lecture videos one at a time into encrypted local files, records each in the
 * SQLite vod table and reports progress through notifications and broadcasts. Callers add items to
 * the shared static list with addItem and then call startDownload. Each onHandleIntent claims the
 * first waiting item, checks free space against the remote file size, inserts its row and streams
 * the body through the encryption library. It then marks the item and row complete, or deletes the
 * file and row on cancel or failure, and finally re-queues itself while waiting items remain. A
 * completion broadcast reaches the receiver registered in onCreate, which reports the download to
 * the server.
 */
package kr.braronex.app.no1hsk.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dalvilia.tms4encrypt.TMS4Encrypt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import kr.braronex.app.no1hsk.MoonActivity;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.DeviceData;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.model.VODListItem;

import org.apache.http.Header;

/**
 * As an IntentService, onHandleIntent runs on a single worker thread and handles one queued intent
 * at a time, so downloads never overlap within one service instance.
 */
public class MoonDownloadService extends IntentService {
	final static String TAG = "MoonDownloadService";

	/**
	 * Separate IDs let the waiting, progress, complete, cancel and fail notifications show at the
	 * same time; posting again with the same ID replaces that notification.
	 */
	public final static int NOTIFICATION_ID_DOWNLOAD_WAIT = 0;
	public final static int NOTIFICATION_ID_DOWNLOAD_DOWNLOADING = 1;
	public final static int NOTIFICATION_ID_DOWNLOAD_COMPLETE = 2;
	public final static int NOTIFICATION_ID_DOWNLOAD_CANCEL = 3;
	public final static int NOTIFICATION_ID_DOWNLOAD_FAIL = 4;

	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	NotificationCompat.Builder mWaitListBuilder;
	PendingIntent mPendingIntent;
	KPsSharedPreferences pref;
	BroadcastReceiver mDownloadCompleteReceiver;
	String mDeviceID = null;
	String mMacAddress = null;

	/**
	 * Flag bits built by setDeviceData from which device identifiers were found; it stays 0 when
	 * neither is available and is passed to the footer call.
	 */
	int mHint = 0;

	// 다운로드 할(하던) 강좌목록
	static ArrayList<VODListItem> s_downloadItemList = new ArrayList<VODListItem>();

	public MoonDownloadService() {
		super("MoonDownloadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		mWaitListBuilder = new NotificationCompat.Builder(this);
		// Every notification posted here opens MoonActivity when tapped.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				MoonActivity.class), 0);
		pref = new KPsSharedPreferences(this);

		// 다운로드가 완료 되면 브로드케스트를 받는다.
		// 받으면 서버에게 다운로드가 완료 되었다는 http 요청을 보낸다.
		mDownloadCompleteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// The token and the three extras are filled in by String.format; the extras are
				// read with getStringExtra.
				final String form = "http://www.lectures.example/app_moon/ajax_app_moon.php?mode=download_complete&token_user=%s&lecNo=%s&vodNo=%s&orderNo=%s";

				String userToken = pref.get("userToken", "");
				String encodeToken = "";

				try {
					// If encoding throws, the empty token is sent instead.
					encodeToken = URLEncoder.encode(userToken, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}

				String downloadCompleteUrl = String.format(form,
						encodeToken, intent.getStringExtra("lec_no"),
						intent.getStringExtra("vod_no"),
						intent.getStringExtra("order_no"));

				AsyncHttpClient client = new AsyncHttpClient();
				// Disabled because the token is already encoded above, and a second encoding would
				// garble it.
				client.setURLEncodingEnabled(false);
				client.get(downloadCompleteUrl,
						new AsyncHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] errorResponse, Throwable error) {
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] body) {
								final String text = new String(body);
								// The server reply is compared against the known strings, but no
								// branch acts on the outcome, and network failures are ignored
								// too.
								if (TextUtils.equals(text, "ERROR")
										|| TextUtils.equals(text, "QUERY_ERROR")) {
									// 서버에 다운로드 완료되었다고 알려주지 못했다.
								} else if (TextUtils.equals(text, "SUCCESS")) {
									// 다 되었습니다!

								} else {

								}
							}
						});
			}
		};

		IntentFilter filter = new IntentFilter(
				"kr.braronex.app.no1hsk.DOWNLOAD_COMPLETE");
		// Registered only with the local manager, so only LocalBroadcastManager sends reach it;
		// onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mDownloadCompleteReceiver, filter);

		// Device ID, MAC and mHint must be ready before any intent is handled, because the footer
		// step reads them.
		setDeviceData();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mDownloadCompleteReceiver);
		super.onDestroy();
	}

	/**
	 * Each call handles at most one video and schedules the next one itself through startDownload.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String dir = MoonCore.getVodSavingPath(this);
		VODListItem targetItem = null;
		int waitings = 0;
		boolean targetPicked = false;

		// 다운로드를 시작하기 위해 동영상 목록을 조사한다.
		// 상태 2 = 대기, 3 = 다운로드 중, 4 = 완료
		synchronized (s_downloadItemList) {
			// Under the lock, the first waiting item is switched to downloading, so a later call
			// cannot claim it again; every other waiting item only adds to the count.
			for (VODListItem item : s_downloadItemList) {
				if (item.getDownloadState() == VODListItem.DOWNLOAD_WAIT) {
					if (targetPicked == false) {
						item.setDownloadState(VODListItem.DOWNLOAD_DOWNLOADING);
						targetItem = item;
						targetPicked = true;
					} else {
						// 다운로드 대기 중
						waitings++;
					}
				}
			}
		}

		// With no waiting item, the call does nothing at all.
		if (targetItem != null) {

			// 다운을 받기 전에 필요한 저장 공간을 가져온다.
			float availableMemory = 0.0f;

			// SD카드 경로(mSDCard)를 갱신한다.
			boolean sdCardExists = isExternalStorageExists();

			// without a card the videos are saved on the device (MoonCore.getVodSavingPath)
			if (pref.get("isDeviceMemory", true) || !sdCardExists) {
				// 기기 메모리
				availableMemory = getAvailableExternalMemorySize();

			} else {
				// SD카드
				availableMemory = getAvailableSDCardMemorySize();
			}

			// For example, 2,147,483,648 free bytes divided by 1024 twice gives 2048.
			int availablemb = kbTomb(availableMemory);

			// The count excludes the item just claimed, so three waiting items show "2 개".
			if (waitings > 0) {
				String strWaits = Integer.toString(waitings);
				mWaitListBuilder
						.setTicker("다운로드 대기 중 : " + strWaits)
						.setContentTitle("다운로드 대기 중 : " + strWaits + " 개")
						.setContentText("").setContentInfo("")
						.setContentIntent(mPendingIntent)
						.setProgress(0, 0, true)
						.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true); // 알림바에서 자동으로 삭제
				mNotifyManager.notify(NOTIFICATION_ID_DOWNLOAD_WAIT,
						mWaitListBuilder.build());
			} else {
				// 대기안해도 됨
				mNotifyManager.cancel(NOTIFICATION_ID_DOWNLOAD_WAIT);
			}

			// The file name is the last path segment of the source plus ".MS4"; for a source
			// ending in "/lesson7" it is "lesson7.MS4".
			String sFileName = targetItem.getSource().substring(
					targetItem.getSource().lastIndexOf("/") + 1)
					+ ".MS4";

			// sqlite 에 vod 다운로드 리스트 저장 시작
			MoonDatabaseHelper dbHelper = new MoonDatabaseHelper(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// The row is inserted before downloading with down_flag 0. It is set to 1 on
			// completion and deleted on exception or for lack of space. The bound array must follow the table's column
			// order.
			String sql = "INSERT INTO vod VALUES"
					+ " (null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0);";

			// The values bind to the 16 placeholders in order, and quote characters in the Korean
			// titles are replaced with backticks.
			db.execSQL(sql, new Object[] {
					String.valueOf(pref.getUserID()),
					String.valueOf(targetItem.getCate()),
					targetItem.getCate_kor().replace("'", "`"),
					String.valueOf(targetItem.getLec_no()),
					targetItem.getLec_title().replace("'", "`"),
					targetItem.getPeriod(),
					String.valueOf(targetItem.getVod_no()),
					targetItem.getVod_title().replace("'", "`"),
					String.valueOf(targetItem.getVod_time()),
					sFileName,
					String.valueOf(targetItem.getGang_no()),
					String.valueOf(targetItem.getOrderNo()),
					String.valueOf(targetItem.isRhythm() ? 1 : 0),
					String.valueOf(targetItem.getLec_sum()),
					MoonCore.getVodSavingPath(this),
					getNowTime() });

			db.close();
			// sqlite 에 vod 저장 끝

			mBuilder.setTicker("다운로드를 시작합니다.").setContentTitle("다운로드 준비중..")
					.setContentText(targetItem.getVod_title())
					.setContentInfo("-/100%").setContentIntent(mPendingIntent)
					.setProgress(0, 0, true).setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(true); // 알림바에서 자동으로 삭제

			// Shows an indeterminate bar until the first progress update replaces it.
			mNotifyManager.notify(NOTIFICATION_ID_DOWNLOAD_DOWNLOADING,
					mBuilder.build());

			try {
				int count;

				// Incremented before anything below can throw. It is decremented after the catch
				// at the end of this block, or before the early return for lack of space.
				MoonCore.nNumOfDownlodingThread++;
				Log.i("Thread start", String.valueOf(MoonCore.nNumOfDownlodingThread));

				URL url = new URL(targetItem.getSource());
				URLConnection conn = url.openConnection();
				// URLConnection returns -1 when the server sends no length.
				int lengthOfFile = conn.getContentLength();

				// Integer division truncates, so a 52,428,799-byte file counts as 49 MB.
				int mbFile = lengthOfFile / 1024 / 1024;

				// Requires 100 MB of headroom; a 300 MB file needs at least 400 MB free.
				if (availablemb < mbFile + 100) {
					// 사용가능한 메모리가 모자란다

					mBuilder.setContentTitle("다운로드를 취소하셨습니다.")
							.setContentText(targetItem.getVod_title())
							.setContentIntent(mPendingIntent)
							.setProgress(0, 0, false);
					mNotifyManager.notify(NOTIFICATION_ID_DOWNLOAD_CANCEL,
							mBuilder.build());

					// 다운로드 받고있던 다운로드 파일 없애버림
					File f = new File(dir + sFileName);
					if (f.exists()) {
						f.delete();
					}

					// Every pending item, including the one just claimed, gets a cancel broadcast
					// before the whole queue is dropped.
					synchronized (s_downloadItemList) {
						for (VODListItem item : s_downloadItemList) {
							if ((item.getDownloadState() == VODListItem.DOWNLOAD_WAIT)
									|| (item.getDownloadState() == VODListItem.DOWNLOAD_DOWNLOADING)) {
								// 대기 중이거나 다운로드 중인 항목들은 모두 취소한다.
								Intent i = new Intent(
										"kr.braronex.app.no1hsk.DOWNLOAD");
								i.putExtra("vod_no", item.getVod_no());
								i.putExtra("event", "cancel");
								sendBroadcast(i);
							}
						}
						// downloadItem 제거시킴
						s_downloadItemList.clear();
					}

					displayMessage("강좌를 다운로드 받을 데 필요한 저장 공간이 충분하지 않습니다.\n여유 공간 확보 후 다시 시도해 주세요.");

					mNotifyManager.cancel(NOTIFICATION_ID_DOWNLOAD_DOWNLOADING);
					mNotifyManager.cancel(NOTIFICATION_ID_DOWNLOAD_WAIT);
					// Requests a stop while this call is still running; the queued work is already
					// gone because the list was cleared.
					stopDownload(this);

					// nor is the row of the file that was never fetched kept
					db = dbHelper.getWritableDatabase();
					db.execSQL("DELETE FROM vod WHERE user_id=? AND file_name=?;",
							new Object[] { String.valueOf(pref.getUserID()), sFileName });
					db.close();
					MoonCore.nNumOfDownlodingThread--;
					return;
				}

				// 다운로드 파일 디렉토리가 없으면 만들자
				KPsUtils.checkAndCreateDirectory(dir);

				InputStream input = new BufferedInputStream(conn.getInputStream());

				byte data[] = new byte[1024];

				int nRtn;
				int[] nHandle = new int[1];

				// On success the library writes its handle into nHandle[0], and the later write,
				// footer and close calls use it; a nonzero return throws into the catch below.
				nRtn = TMS4Encrypt.TMS4ECreateFile(dir + sFileName, nHandle);
				if (nRtn != 0) {
					displayMessage("error. CreateFile. code : " + nRtn);
					Log.e(TAG, "CreateFile error code : " + nRtn);
					throw new IOException("CreateFile error code : " + nRtn); // fails as below
				}

				long total = 0;
				int nPercent = 0;
				int nTempPercent = 0;

				// Reads up to 1024 bytes per pass; stopFlag is checked after each read, before the
				// bytes are written.
				while ((count = input.read(data, 0, 1024)) != -1) {
					if (stopFlag) {
						// 유저가 취소함
						break;
					}
					
					total += count;
					nTempPercent = nPercent;
					// The percentage is recomputed from the running total, for example 5,242,880
					// of 10,485,760 bytes gives 50.
					nPercent = (int) (total * 100 / lengthOfFile);

					// Updates only when the percentage changes and the previous value was even.
					// From 4 to 5 it notifies, but from 5 to 6 it does not, which roughly halves
					// the updates.
					if (nTempPercent != nPercent) {
						if (nTempPercent % 2 == 0) {
							mBuilder.setContentTitle("다운로드 중..")
									.setContentText(targetItem.getVod_title())
									.setContentInfo(
											String.valueOf(nPercent) + "/100%")
									.setContentIntent(mPendingIntent)
									.setProgress(100, nPercent, false)
									.setAutoCancel(true);

							mNotifyManager.notify(
									NOTIFICATION_ID_DOWNLOAD_DOWNLOADING,
									mBuilder.build());

							// 리스트 업데이트를 다운로드창에 알린다.
							Intent i = new Intent(
									"kr.braronex.app.no1hsk.DOWNLOAD");
							i.putExtra("event", "progress");
							i.putExtra("vod_no", targetItem.getVod_no());
							i.putExtra("progress_percent",
									String.valueOf(nPercent));
							i.putExtra("progress_file_size",
									String.valueOf(total) + "/"
											+ String.valueOf(lengthOfFile));

							sendBroadcast(i);
						}
					}

					// 쓰기 결과가 0이면 실패: 파일과 목록은 아래 catch 에서 지운다.
					nRtn = TMS4Encrypt.TMS4EWriteFile(data, count, nHandle[0]);
					if (nRtn == 0) {
						throw new IOException("WriteFile failed");
					}
				}

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());

				// Only the 12-hour HOUR field and MINUTE are zeroed; seconds and milliseconds
				// stay, and the result is converted to whole seconds since the epoch.
				calendar.set(Calendar.HOUR, 0);
				calendar.set(Calendar.MINUTE, 0);
				int nTime = (int) (calendar.getTimeInMillis() / 1000L);
				// The footer gets the hint flags, device ID and colon-free MAC from setDeviceData,
				// the time value above and the item's period plus one.
				TMS4Encrypt.TMS4EMakeFooter(nHandle[0],
						mHint // 사용할 푸터 Index
						, mDeviceID // IMEI
						, mMacAddress // MAC
						, "userID"
						, "gatewayAddress"
						, "WaterMark"
						, nTime
						, targetItem.getPeriod() + 1 // 기간
						, 0
						, (byte) (0x7));

				// The handle is closed before the stop check, so on cancel the file is deleted
				// only after it has been closed.
				TMS4Encrypt.TMS4ECloseHandle(nHandle[0]);
				input.close();

				if (stopFlag) {
					// 다운로드 중지 누름
					mBuilder.setContentTitle("다운로드를 취소하셨습니다.")
							.setContentText(targetItem.getVod_title())
							.setContentIntent(mPendingIntent)
							.setProgress(0, 0, false);
					mNotifyManager.notify(NOTIFICATION_ID_DOWNLOAD_CANCEL,
							mBuilder.build());

					// 다운로드 받고있던 다운로드 파일 없애버림
					File f = new File(dir + sFileName);
					if (f.exists()) {
						f.delete();
					}

					Intent i = new Intent("kr.braronex.app.no1hsk.DOWNLOAD");
					i.putExtra("vod_no", targetItem.getVod_no());
					i.putExtra("event", "cancel");
					sendBroadcast(i);

				} else {
					// 여기까지 왔다면 다운로드 완료!

					// 현재 다운로드한 아이템 다운로드 완료
					targetItem.setDownloadState(VODListItem.DOWNLOAD_COMPLETE);

					// 다운로드 완료된 갯수를 구한다.
					int completeCount = 0;
					// The count includes items completed by earlier calls that are still in the
					// list.
					synchronized (s_downloadItemList) {
						for (VODListItem item : s_downloadItemList) {
							if (item.getDownloadState() == VODListItem.DOWNLOAD_COMPLETE) {
								completeCount++;
							}
						}
					}
					// For example, after the second of three items finishes this reads "(2/3)".
					String countInfo = "(" + Integer.toString(completeCount) + "/" + Integer.toString(s_downloadItemList.size()) + ")";

					mBuilder.setTicker(targetItem.getVod_title() + " - 다운로드 완료!" + countInfo)
							.setContentTitle("다운로드 완료!" + countInfo)
							.setContentText(targetItem.getVod_title())
							.setContentInfo("100/100%")
							.setProgress(0, 0, false)
							.setSound(
									RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
							.setContentIntent(mPendingIntent).setAutoCancel(true);

					mNotifyManager.notify(NOTIFICATION_ID_DOWNLOAD_COMPLETE, mBuilder.build());
					// The builder is shared, so the sound is cleared to keep later progress or
					// fail notifications silent.
					mBuilder.setSound(null);

					MoonDatabaseHelper dbHelper1 = new MoonDatabaseHelper(this);
					SQLiteDatabase db1 = dbHelper1.getWritableDatabase();
					// This turns the row inserted before the download into a finished download.
					db1.execSQL("UPDATE vod SET down_flag=1 WHERE file_name=?;", new Object[] { sFileName });
					db1.close();

					synchronized (s_downloadItemList) {
						// The list is cleared only once every entry is complete; otherwise the
						// finished items stay and keep counting in countInfo.
						if (completeCount == s_downloadItemList.size()) {
							// 모두 완료되면 리스트에서 모두 제거한다.
							s_downloadItemList.clear();
						}
					}

					// 리스트 업데이트를 다운로드창에 알린다.
					Intent i = new Intent("kr.braronex.app.no1hsk.DOWNLOAD");
					i.putExtra("event", "complete");
					i.putExtra("vod_no", targetItem.getVod_no());
					sendBroadcast(i);

					// 다운로드 완료 되었다는 브로드캐스트를 날린다.
					// 리시버는 onCreate 에 정의되어있음
					Intent notifyServerIntent = new Intent(
							"kr.braronex.app.no1hsk.DOWNLOAD_COMPLETE");
					notifyServerIntent.putExtra("vod_no",
							targetItem.getVod_no());
					notifyServerIntent.putExtra("lec_no",
							targetItem.getLec_no());
					notifyServerIntent.putExtra("order_no",
							targetItem.getOrderNo());

					// Handled by the local receiver registered in onCreate, which reports
					// completion to the server, and by the open download box and settings.
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							notifyServerIntent);
					// The same intent is also sent system-wide for receivers outside
					// LocalBroadcastManager.
					sendBroadcast(notifyServerIntent);

				}

			} catch (Exception e) {
				
				// Reached by network errors and by the create or write failures thrown above; the
				// file, its row and its list entry are all removed.
				mBuilder.setContentTitle("다운로드 실패. 다시 시도해주세요")
						.setContentText(targetItem.getVod_title())
						.setContentInfo("").setContentIntent(mPendingIntent)
						.setProgress(0, 0, false);
				mNotifyManager.notify(NOTIFICATION_ID_DOWNLOAD_FAIL,
						mBuilder.build());

				// 다운로드 에러가 발생하면 다운로드받고있던 다운로드 파일 없애버림
				File f = new File(dir + sFileName);
				if (f.exists()) {
					f.delete();
				}

				// 에러가 발생하면 다운로드받고있던 다운로드 파일은 db에서도 없애버림
				dbHelper = new MoonDatabaseHelper(this);
				db = dbHelper.getWritableDatabase();

				db.execSQL("DELETE FROM vod WHERE user_id=? AND file_name=?;",
						new Object[] { String.valueOf(UserInformation.getUserID()), sFileName });

				db.close();

				Intent i = new Intent("kr.braronex.app.no1hsk.DOWNLOAD");
				i.putExtra("vod_no", targetItem.getVod_no());
				i.putExtra("event", "fail");
				sendBroadcast(i);

				// Only the failed item is removed, so the other waiting items still run in the
				// following calls.
				synchronized (s_downloadItemList) {
					// 리스트에서 받으려 했던 동영상 제거
					s_downloadItemList.remove(targetItem);
				}

				e.printStackTrace();
			}

			int waitingsAfterTask = 0;

			synchronized (s_downloadItemList) {
				for (VODListItem item : s_downloadItemList) {
					if (item.getDownloadState() == VODListItem.DOWNLOAD_WAIT) {
						waitingsAfterTask++;
					}
				}
			}
			// If waiting items remain, another intent is queued; otherwise the service is stopped
			// and the progress notification removed.
			if (waitingsAfterTask > 0) {
				startDownload(this);
			} else {
				stopDownload(this);
				mNotifyManager.cancel(NOTIFICATION_ID_DOWNLOAD_DOWNLOADING);
			}

			// The balancing decrement for the increment at the start of the try, reached after
			// success, cancel or failure.
			MoonCore.nNumOfDownlodingThread--;
			Log.i("Thread finish", String.valueOf(MoonCore.nNumOfDownlodingThread));
		}
	}

	/**
	 * Uses the app's download action, restricted to this package so the service intent is
	 * explicit.
	 */
	public static void startDownload(Context context) {
		Intent i = new Intent("android.intent.action.downloadservice");
		i.setPackage("kr.braronex.app.no1hsk");
		context.startService(i);
	}

	public static void stopDownload(Context context) {
		Intent i = new Intent("android.intent.action.downloadservice");
		i.setPackage("kr.braronex.app.no1hsk");
		context.stopService(i);
	}

	/**
	 * Duplicates are detected with contains, so VODListItem.equals decides what counts as the same
	 * item.
	 */
	public static void addItem(VODListItem item) {
		synchronized (s_downloadItemList) {
			if (s_downloadItemList.contains(item) == false) {
				s_downloadItemList.add(item);
			}
		}
	}

	/**
	 * Returns the live shared list rather than a copy, so code that iterates it needs the same
	 * lock on the list.
	 */
	public static ArrayList<VODListItem> getDownloadItemList() {
		return s_downloadItemList;
	}

	/**
	 * Read only inside the download loop and right after it; when true, the loop stops and the
	 * cancel branch runs.
	 */
	boolean stopFlag = false;

	/**
	 * Returns free bytes on primary external storage as available blocks times block size, in
	 * float to avoid int overflow.
	 */
	private float getAvailableExternalMemorySize() {
		File path = Environment.getExternalStorageDirectory();

		StatFs stat = new StatFs(path.getPath());
		float blockSize = stat.getBlockSize();
		float availableBlocks = stat.getAvailableBlocks();

		return availableBlocks * blockSize;
	}

	/**
	 * Set by isExternalStorageExists, which onHandleIntent calls before
	 * getAvailableSDCardMemorySize reads it.
	 */
	String mSDCard = "";

	private float getAvailableSDCardMemorySize() {
		// sdcard 용량 계산
		StatFs stat = new StatFs(mSDCard);
		float blockSize = stat.getBlockSize();
		float availableBlocks = stat.getAvailableBlocks();

		return availableBlocks * blockSize;
	}

	/**
	 * Divides by 1024 at most twice and truncates; a value under 1024 is returned unchanged.
	 */
	private int kbTomb(float kb) {
		if (kb >= 1024) {
			// mb
			kb /= 1024;

			if (kb >= 1024) {
				// gb
				kb /= 1024;
				return (int) kb;
			}
			return (int) kb;
		}
		return (int) kb;
	}

	/**
	 * The second entry from getExternalFilesDirs is the secondary storage volume. Its path is cut
	 * before the "Android" segment, so "/storage/ABCD-1234/Android/data/x/files" gives
	 * "/storage/ABCD-1234".
	 */
	private boolean isExternalStorageExists() {
		File[] paths = ContextCompat.getExternalFilesDirs(this, null);

		if (paths.length == 1 || paths[1] == null) {
			return false;
		} else {
			String[] splitPath = paths[1].getPath().split("/");
			String sdCard = "";

			for (String string : splitPath) {
				if (string.equals("Android"))
					break;
				if (string.equals(""))
					continue;
				sdCard += ("/" + string);
			}

			mSDCard = sdCard;

			if (mSDCard.equals("")) {
				// 외부 저장소 없음
				return false;
			}
		}
		return true;
	}

	/**
	 * Calendar months start at 0, so one is added; the time is formatted in the GMT+09:00 zone.
	 */
	private String getNowTime() {
		// 현재 시간을 yyyyMMddHHmmss 형식의 스트링으로 리턴한다
		Calendar time = Calendar.getInstance();
		time.setTimeZone(TimeZone.getTimeZone("GMT+0900"));

		return String.format("%04d%02d%02d%02d%02d%02d",
				time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1,
				time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY),
				time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
	}

	/**
	 * mHint starts at 0x0001 when either identifier exists, then ORs in one bit for each
	 * identifier present. The MAC loses its colons, so "00:11:22:33:44:55" becomes "001122334455".
	 */
	private void setDeviceData() {

		DeviceData deviceData = new DeviceData(this);
		mDeviceID = deviceData.getDeviceID();
		mMacAddress = deviceData.getMacAddress();

		if (mDeviceID == null && mMacAddress == null) {
			Log.e(TAG, "imei && mac is null");
		} else {
			mHint = 0x0001;
			if (mDeviceID != null) {
				mHint |= 0x0008;
			}

			if (mMacAddress != null) {
				mHint |= 0x0010;
				mMacAddress = mMacAddress.replaceAll(":", "");
			}
		}
	}

	/**
	 * Posted to the main looper because onHandleIntent runs on the worker thread, and a toast
	 * shown from there needs a looper; a null message shows nothing.
	 */
	public void displayMessage(final String message) {
		if (message != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
