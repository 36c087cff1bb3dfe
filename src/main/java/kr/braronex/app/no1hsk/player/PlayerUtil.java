/*
 * Static helper that turns a lecture file path into a playable URI and starts VideoPlayerActivity.
 * Paths ending in MS4 go through decodeDRM, which gathers device identifiers, restarts the local
 * TMS4WebServer and asks it to accredit the file. On success it returns a localhost URL that the
 * server streams from. State lives in static fields shared by all calls: the last Context, used
 * for toasts, and the single server instance, which setDRM replaces on each decode and stop
 * releases. Failures are reported by toast and a null path, so play then launches nothing.
 */
package kr.braronex.app.no1hsk.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalvilia.tms4webserver.TMS4WebServer;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.DeviceData;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.MLOG;

public class PlayerUtil {
	/**
	 * Overwritten by play and by the public decodeDRM, and displayMessage toasts with whichever
	 * Context was stored last.
	 */
	static Context mContext;
	static TMS4WebServer mTMS4DRM = null;
	static String TAG = "TMS4DRM PLAY";

	// device 정보
	static String mImei = null;
	static String mMacAddress = null;
	/**
	 * Bit mask built by setDeviceData: 0x01 once any identifier exists, then 0x08 for an IMEI and
	 * 0x10 for a MAC, so both present gives 0x19.
	 */
	static int mHint = 0x00000000;

	// Accredit 정보
	static int mTime = 0;
	
	public static void play(Context context, String encodePath, String cate, String orderNo, String lecNo, String vodNo) {
	
		new KPsSharedPreferences(context);
		mContext = context;
		
		// DRM(MS4) 파일은 로컬 DRM 서버 경로로 변환
		String path = encodePath;
		// The suffix check is case-sensitive, so only an upper-case MS4 extension is treated as
		// DRM content.
		if(path.endsWith("MS4")){
			path = decodeDRM(path);
		}
		
		// DRM 인증 실패 시 재생하지 않음
		if(path == null)
			return;
		
		Intent videoIntent = new Intent(mContext, VideoPlayerActivity.class);
		videoIntent.setAction(android.content.Intent.ACTION_VIEW);
		
		// Only a lower-case mp3 suffix selects the audio type; the localhost URL keeps the
		// original path at its end, so DRM audio still matches here.
		if(path.endsWith("mp3"))
			videoIntent.setDataAndType(Uri.parse(path), "audio/*");
		else 
			videoIntent.setDataAndType(Uri.parse(path), "video/*");
		
		// The pipe-joined ids are what VideoPlayerActivity posts as extra_data when it logs play
		// time. For example, orderNo A1, lecNo 7 and vodNo 3 give A1|7|3. An empty category, 000
		// or 009 gets no extra, so no log is sent.
		if(!TextUtils.isEmpty(cate) && !cate.equals("000") && !cate.equals("009"))
			videoIntent.putExtra("extra_extra_data", orderNo + "|" + lecNo + "|" + vodNo);
		
		mContext.startActivity(videoIntent);

	}// play
	
	/**
	 * Releases the server started by setDRM and does nothing when none is running.
	 */
	public static void stop() {
		
		if (null != mTMS4DRM) {
			// release the instance
			mTMS4DRM.StopServer();
			mTMS4DRM = null;
		}
	}

	// 기기 식별 정보(IMEI, MAC) 설정
	private static void setDeviceData() {

		// Imei 와 Mac Address 호출
		DeviceData deviceData = new DeviceData(mContext);
		mImei = deviceData.getDeviceID();
		mMacAddress = deviceData.getMacAddress();

		// Imei 와 Mac Address 값 비교
		if (mImei == null && mMacAddress == null) {
			MLOG.e(TAG, "imei && mac is null");
		} else {
			// enable device id
			mHint = 0x00000001;

			if (mImei != null) {
				mHint = mHint | 0x00000008;
			}

			if (mMacAddress != null) {
				mHint = mHint | 0x00000010;
				// Colons are stripped after the hint bit is set, so the server receives the MAC
				// without separators.
				mMacAddress = mMacAddress.replaceAll(":", "");
			}
		}
		
		MLOG.v("setDeviceData", "ok");
	}
	
	
	/**
	 * Entry point for callers that need the localhost URL without launching the player. It stores
	 * context first because decoding and its toasts rely on mContext.
	 */
	public static String decodeDRM(Context context, String path){
		mContext = context;
		// The private overload runs setDeviceData before setDRM because InitInstance consumes the
		// identifiers that step fills in.
		String newPath = decodeDRM(path);
		
		return newPath;
	}

	// DRM 인증 후 로컬 재생 경로 반환
	private static String decodeDRM(String path) {

		// Device Data 설정
		setDeviceData();

		// DRM 설정
		setDRM();

		MLOG.e(TAG, "play path: " + path);

		// Accreditation is checked against the current time in whole seconds since the epoch, and
		// any nonzero result counts as a failure.
		int nTime = (int) (System.currentTimeMillis() / 1000);
		int nReturn = mTMS4DRM.MediaAccreditation(path, nTime);
		int nEndTime = 0;
		String returnPath = "";

		if (nReturn != 0) {

			// Code 8 has its own localized message, while other codes are shown raw.
			if(nReturn == 8){
				displayMessage(mContext.getResources().getString(R.string.error_8));
			}
			else{
				displayMessage("DRM Error : "+nReturn);
			}
			MLOG.d(TAG, "Faile Accredit : " + Integer.toString(nReturn));

			returnPath = null;

		} else {

			nEndTime = mTMS4DRM.GetEndTime();
			int nCountPolicy = mTMS4DRM.GetPolicyCount();

			// get policy type
			int nPolicyType = mTMS4DRM.GetPolicyType();
			
			// 기간 정책
			if (nPolicyType == 258) {
				MLOG.d(TAG, "policy type : period");
				
				if(0 < nEndTime){
					// Multiplying by 1000L keeps the arithmetic in long; as an int product, any
					// end time above 2,147,483 seconds would overflow.
					long lTime = nEndTime * 1000L;
					MLOG.d(TAG, "time : " + Long.toString(lTime) + ", "
							+ Integer.toString(nEndTime));
					Date date = new Date(lTime);

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
							Locale.KOREA);
					displayMessage(sdf.format(date) + " 까지 재생 가능");
				}
			}

			// 횟수 정책
			if (nPolicyType == 260) {
				if (0 < nCountPolicy) {
					MLOG.d(TAG, "policy type : count");
					displayMessage("남은 횟수는  " + nCountPolicy + " 회");
				}
			}

			// 기간 + 횟수 정책
			if (nPolicyType == 262) {
				MLOG.d(TAG, "period + count");
				long lTime = nEndTime * 1000L;
				MLOG.d(TAG, "time : " + Long.toString(lTime) + ", "
						+ Integer.toString(nEndTime));
				Date date = new Date(lTime);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
						Locale.KOREA);

			}

			// open the media
			nReturn = mTMS4DRM.OpenLocalMedia();
			// Opening the media is a second failure point after accreditation, and either failure
			// yields a null path.
			if (nReturn != 0) {
				displayMessage("open Local Media return : " + Integer.toString(nReturn));
				MLOG.d(TAG, "Faile : " + Integer.toString(nReturn));
				returnPath = null;
				
			} else {

				// The original path follows LocalPath= so the local server knows which file to
				// serve, and VideoPlayerActivity exempts localhost URLs from its mobile-data
				// check.
				returnPath = "http://localhost:" + mTMS4DRM.GetPort()
						+ "/LocalPath=" + path;
				MLOG.d(TAG, returnPath);
				
			}
		}
		
		return returnPath;
	}

	// DRM 설정
	private static void setDRM() {

		MLOG.v("setDRM", "outofloop");

		// Any earlier server is stopped first, so each decode runs on a freshly initialized
		// instance bound to the current identifiers and Context.
		if (mTMS4DRM != null) {
			// release the instance
			mTMS4DRM.StopServer();
			mTMS4DRM = null;

		}

		if (mTMS4DRM == null) {

			MLOG.v("setDRM", "inner loop");

			mTMS4DRM = new TMS4WebServer();

			// Instance initialization
			mTMS4DRM.InitInstance(mImei, mMacAddress, mContext);

			mTMS4DRM.StartServer();
		}
	}// setDRM
	
	
	/**
	 * Needs mContext to have been set by play or decodeDRM, and a null message shows nothing.
	 */
	public static void displayMessage(String m) {
		if(m != null){
			Toast.makeText(mContext, m, Toast.LENGTH_SHORT).show();
		}
	}
	
}//class
