package kr.braronex.app.no1hsk.libs;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.braronex.app.no1hsk.data.UserInformation;

/**
 * The app's settings and login state, in one preferences file.
 *
 * Screens build it in field initialisers, before the activity has its base context, so the
 * constructor only keeps the context and the file is opened on first use.
 *
 * Keys kept here: userID, userPW, userName, isSaveID, isSavePW, isLifeTime, userToken (the token
 * as the server gave it, URL-decoded), isEndAd. The screens use get/put with their own keys.
 */
public class KPsSharedPreferences {
	private static final String PREF_NAME = "kr.braronex.app.no1hsk.pref";

	private final Context mContext;
	private SharedPreferences mPref;

	public KPsSharedPreferences(Context context) {
		mContext = context;
	}

	private SharedPreferences pref() {
		if (mPref == null) {
			mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}
		return mPref;
	}

	public String get(String key, String defValue) {
		return pref().getString(key, defValue);
	}

	public boolean get(String key, boolean defValue) {
		return pref().getBoolean(key, defValue);
	}

	public int get(String key, int defValue) {
		return pref().getInt(key, defValue);
	}

	public void put(String key, String value) {
		pref().edit().putString(key, value).commit();
	}

	public void put(String key, boolean value) {
		pref().edit().putBoolean(key, value).commit();
	}

	public void put(String key, int value) {
		pref().edit().putInt(key, value).commit();
	}

	/** The last logged-in user's id; it stays after logout, so the download box still finds its rows. */
	public String getUserID() {
		return get("userID", "");
	}

	public String getUserPW() {
		return get("userPW", "");
	}

	public String getUserName() {
		return get("userName", "");
	}

	/**
	 * Stores the member after a login. The id is always kept (downloads are stored under it);
	 * saveId / savePw say whether the login form fills them in again, and the password is kept
	 * only when savePw. The app counts the member as logged in from now on (UserInformation).
	 */
	public void login(String id, boolean saveId, String pw, boolean savePw, String name, boolean lifeTime) {
		UserInformation.setUserID(id);
		pref().edit()
				.putString("userID", id)
				.putBoolean("isSaveID", saveId)
				.putString("userPW", savePw ? pw : "")
				.putBoolean("isSavePW", savePw)
				.putString("userName", name)
				.putBoolean("isLifeTime", lifeTime)
				.commit();
	}

	/**
	 * Forgets the member: the name and lifetime membership go, and so does the password unless
	 * it was to be saved. The user id stays (the download box works logged out), and so does the
	 * token: callers clear it themselves, and Settings still sends it with the server's logout
	 * after calling this.
	 */
	public void logout() {
		SharedPreferences.Editor editor = pref().edit();
		editor.putString("userName", "");
		editor.putBoolean("isLifeTime", false);
		if (!get("isSavePW", false)) {
			editor.putString("userPW", "");
		}
		editor.commit();
	}

	public boolean getIsLifeTime() {
		return get("isLifeTime", false);
	}

	public void setIsLifeTime(boolean isLifeTime) {
		put("isLifeTime", isLifeTime);
	}

	/** The token ready for a query string or form field; "" when logged out. */
	public String getEncodedUserToken() {
		try {
			return URLEncoder.encode(get("userToken", ""), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** The token as stored (callers store it URL-decoded); "" when logged out. */
	public String getDecodedUserToken() {
		return get("userToken", "");
	}

	/** Whether the system lets this app post notifications (the app's notification switch in the system settings). */
	public boolean isNotificationEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= 24) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			return nm.areNotificationsEnabled();
		}
		// 4.4 - 6.0: the OP_POST_NOTIFICATION app op, reachable only through reflection.
		try {
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = context.getApplicationInfo();
			Method checkOpNoThrow = AppOpsManager.class.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
			Field opPostNotification = AppOpsManager.class.getDeclaredField("OP_POST_NOTIFICATION");
			int value = (Integer) opPostNotification.get(Integer.class);
			return (Integer) checkOpNoThrow.invoke(appOps, value, appInfo.uid, context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
			return true;
		}
	}

	/** Forgets the last viewed lecture: the home-screen widget's widget_* texts and the LastView* keys. */
	public void deletePreview() {
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : pref().getAll().keySet()) {
			if (key.startsWith("widget_") || key.startsWith("LastView")) {
				keys.add(key);
			}
		}
		SharedPreferences.Editor editor = pref().edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

	/** Whether the closing ad (PopupActivity) is shown when the app is left. */
	public boolean getIsEndAd() {
		return get("isEndAd", false);
	}
}
