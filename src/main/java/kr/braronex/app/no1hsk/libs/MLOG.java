package kr.braronex.app.no1hsk.libs;

import android.util.Log;

/**
 * The app's log: passes to android.util.Log only while isDebug is set (off in a release build).
 */
public class MLOG {
	public static boolean isDebug = false;

	public static void d(String tag, String msg) {
		if (isDebug) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (isDebug) Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (isDebug) Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (isDebug) Log.e(tag, msg, tr);
	}

	public static void v(String tag, String msg) {
		if (isDebug) Log.v(tag, msg);
	}
}
