package kr.braronex.app.no1hsk.data;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;

/**
 * App-wide state and the storage paths. Every path is a directory ending in "/".
 */
public class MoonCore {
	// Latest app version reported by the server at start-up (null until then)
	private static String sNewAppVersion = null;
	public static boolean isGotApplaunchInfo = false;

	// Downloads running right now
	public static int nNumOfDownlodingThread = 0;

	// HttpThread: result of the last request and whether it reached the server
	public static boolean connectFlag = false;
	public static String resultContents = null;

	// oldsrc screens: the category and lecture picked last, and the storage folders
	private static String sCate = "";
	private static String sCateTitle = "";
	private static String sLecNo = "";
	private static String sLecTitle = "";
	private static String sLecImageURL = "";
	public static String sVodStorage = getDBSavingPath() + "VOD/";
	public static String sImageStorage = getDBSavingPath() + "image/";

	/**
	 * The app's folder on the device's shared storage: the databases (moon_new.db and the old
	 * moon.db) live here, and so do the device-memory VOD/ and image/ folders. Created when
	 * missing, so a database can be opened in it at once.
	 */
	public static String getDBSavingPath() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/no1hsk/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	/**
	 * The app's folder on the storage chosen in Settings (pref isDeviceMemory): the device's
	 * shared storage, or the app's folder on the SD card (the second external files dir, e.g.
	 * /storage/XXXX-XXXX/Android/data/&lt;package&gt;/files/). Without an SD card the device is used.
	 */
	private static String getStoragePath(Context context) {
		if (!new KPsSharedPreferences(context).get("isDeviceMemory", true)) {
			File[] paths = ContextCompat.getExternalFilesDirs(context, null);
			if (paths.length > 1 && paths[1] != null) {
				return paths[1].getAbsolutePath() + "/";
			}
		}
		return getDBSavingPath();
	}

	/** Folder of the downloaded (.MS4) videos; its name holds "VOD". */
	public static String getVodSavingPath(Context context) {
		return getStoragePath(context) + "VOD/";
	}

	/**
	 * Folder of the lecture thumbnails, next to the VOD folder on the same storage
	 * (DownloadBoxFragment finds it by replacing "VOD" with "image" in a video's save_path).
	 */
	public static String getImageSavingPath(Context context) {
		return getStoragePath(context) + "image/";
	}

	/** The lecture's saved thumbnail, &lt;lec_no&gt;.png or else &lt;lec_no&gt;.jpg, or null when neither exists. */
	public static String getThumbPathOfLecNo(String lecNo, Context context) {
		String imgPath = getImageSavingPath(context);

		File png = new File(imgPath + lecNo + ".png");
		if (png.exists()) {
			return png.getPath();
		}
		File jpg = new File(imgPath + lecNo + ".jpg");
		if (jpg.exists()) {
			return jpg.getPath();
		}
		return null;
	}

	public static String getNewAppVersion() {
		return sNewAppVersion;
	}

	public static void setNewAppVersion(String version) {
		sNewAppVersion = version;
	}

	public static String getCate() {
		return sCate;
	}

	public static void setCate(String cate) {
		sCate = cate;
	}

	public static String getCateTitle() {
		return sCateTitle;
	}

	public static void setCateTitle(String cateTitle) {
		sCateTitle = cateTitle;
	}

	public static String getLecNo() {
		return sLecNo;
	}

	public static void setLecNo(String lecNo) {
		sLecNo = lecNo;
	}

	public static String getLecTitle() {
		return sLecTitle;
	}

	public static void setLecTitle(String lecTitle) {
		sLecTitle = lecTitle;
	}

	public static String getLecImageURL() {
		return sLecImageURL;
	}

	public static void setLecImageURL(String lecImageURL) {
		sLecImageURL = lecImageURL;
	}
}
