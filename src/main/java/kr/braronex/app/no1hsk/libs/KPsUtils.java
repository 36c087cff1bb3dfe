/*
 * Collects stateless static helpers for the app: directory creation and recursive deletion, a
 * device identifier, network type detection, account lookup, package version queries and
 * comparison, clipboard copy, installed-package checks and a duration formatter. The fixed project
 * prefix is the only shared value, used by the generated user name. isApplicationUpdated builds on
 * the version-name query, getConnectivityStatusString on the numeric status, and getGmail on
 * getUserName.
 */
package kr.braronex.app.no1hsk.libs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

public class KPsUtils {
	private final static String PROJECT_NAME = "moonhsk";

	/**
	 * Creates the directory together with any missing parent directories; the mkdirs result is not
	 * returned to the caller.
	 */
	public static void checkAndCreateDirectory(String dirName){
		File new_dir = new File( dirName );
		if( !new_dir.exists() ){
			new_dir.mkdirs();                            
		}
	}
	/**
	 * Removes a directory tree depth-first, deleting children before the directory itself, and
	 * reports only the result of the last delete on path; results for nested entries are not
	 * collected.
	 */
	public static boolean deleteDirectoryAndFile(File path) {
		if(path.exists()) {
			File[] files = path.listFiles();
			if(files == null) {
				return true;
			}

			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					// Recursion empties each subdirectory and then deletes it.
					deleteDirectoryAndFile(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}

		return path.delete();
	}

	/**
	 * Builds a UUID string from three values: the ANDROID_ID hash fills the high 64 bits, and the
	 * low 64 bits hold the device id hash shifted into the upper half, OR-ed with the SIM serial
	 * hash.
	 */
	public static String getDeviceID(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Prefixing with "" turns a null result into the text "null", so hashCode is never called
		// on null.
		final String tmDevice = "" + tm.getDeviceId();
		final String tmSerial = "" + tm.getSimSerialNumber();
		final String androidId = ""
				+ android.provider.Settings.Secure.getString(
						context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

		return deviceUuid.toString();
	}

	/**
	 * Returns 2 when Wi-Fi is connected, otherwise 1 when mobile data is connected, otherwise 0;
	 * Wi-Fi is checked first, so a device connected on both reports 2.
	 */
	public static int getConnectivityStatus(Context context) {

		// Starting at 1 lets the case "mobile connected, Wi-Fi not" fall through without a branch
		// of its own.
		int status = 1;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
				&& cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
			status = 2;
		} else if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null
				|| !cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
			status = 0;
		}
		return status;
	}

	/**
	 * Maps the numeric status to an English label; a value outside 0 to 2 would leave null, but
	 * getConnectivityStatus returns only those three.
	 */
	public static String getConnectivityStatusString(Context context) {
		String status = null;
		int conn = getConnectivityStatus(context);
		if (conn == 2) {
			status = "Wifi enabled";
		} else if (conn == 1) {
			status = "Mobile data enabled";
		} else if (conn == 0) {
			status = "Not connected to Internet";
		}
		return status;
	}

	/**
	 * Returns the name of the first account whose type is com.google. If there is none, it returns
	 * a generated address built from getUserName on SDK above 11, and the empty string on older
	 * SDKs.
	 */
	public static String getGmail(Context context){
		String gmail = "";
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			if ("com.google".equals(account.type)) {
				gmail = account.name;
				break;
			}
		}
		
		if(gmail.isEmpty()){
			if(Build.VERSION.SDK_INT > 11){
				gmail = getUserName()+ "@gmail.com";
			}
		}
		
		return gmail;
	}

	/**
	 * Project prefix plus the current epoch milliseconds, so two calls in the same millisecond
	 * give the same name.
	 */
	public static String getUserName(){
		return PROJECT_NAME +"_"+System.currentTimeMillis();
	}
	
	/**
	 * Returns this package's versionName, or "Not Found" when the package lookup throws.
	 */
	public static String getApplicationVersionName(Context context){
		String versionName = "Not Found";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	/**
	 * Returns this package's versionCode, or 0 when the package lookup throws.
	 */
	public static int getApplicationVersionCode(Context context){
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}
	
	/**
	 * True only when lastVersionString is strictly newer than the installed version name. Both
	 * need at least three numeric dot-separated parts, or parsing or indexing throws; parts are
	 * weighted 10000, 100 and 1, so 1.2.3 becomes 10203.
	 */
	public static boolean isApplicationUpdated(Context ctx, String lastVersionString){
		
		String[] latestVersion = lastVersionString.split("\\.");
		String[] currVersion = getApplicationVersionName(ctx).split("\\.");
		
		int last = Integer.parseInt(latestVersion[0])*10000 + Integer.parseInt(latestVersion[1])*100 + Integer.parseInt(latestVersion[2])*1;
		int curr = Integer.parseInt(currVersion[0])*10000 + Integer.parseInt(currVersion[1])*100 + Integer.parseInt(currVersion[2])*1;
		
		if(last>curr)
			return true;
		else 
			return false;
		
	}
	
	/**
	 * Below SDK 11 this uses the older text ClipboardManager; newer SDKs get a plain-text ClipData
	 * labelled with the platform Copy string. Any exception yields false instead of propagating.
	 */
	@SuppressLint("NewApi")
	public static boolean copyToClipboard(Context context, String text) {
		boolean success = false;
		try {
			if (Build.VERSION.SDK_INT < 11) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData
						.newPlainText(
								context.getResources().getString(
										android.R.string.copy), text);
				clipboard.setPrimaryClip(clip);
			}
			success = true;
		} catch (Exception e) {}

		return success;
	}
	
	/**
	 * A package counts as installed when its application info resolves; NameNotFoundException
	 * means it is not installed.
	 */
	public static boolean isInstalledApplication(Context ctx, String packageName){
		PackageManager packageManager = ctx.getPackageManager();
		boolean installed = false;
		try {
			packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		
		return installed;
	}
	
    /**
     * Formats seconds as hours, minutes and seconds with Korean unit suffixes; leading units are
     * omitted when zero, and seconds always end the result. For example, 3725 gives "1시간 2분 5초"
     * and 59 gives "59초".
     */
    public static String formatTime(long seconds){
   	 long limit = seconds;
   	 
   	 String result = "";
   	 
   	 if(limit >= 3600){
   		 result = result.concat(String.valueOf(limit/3600)+"시간");
   		 // A separating space is added only when a nonzero remainder follows this unit.
   		 if((limit % 3600)>0)
   			result = result.concat(" ");
   		 limit = limit % 3600;
   	 }
   	 if(limit >= 60){
   		 result = result.concat(String.valueOf(limit/60)+"분");
   		 if((limit % 60)>0)
   			result = result.concat(" ");
   		 limit = limit % 60;
   	 }
   	 
   	 result = result.concat(String.valueOf(limit)+"초");
   	 
   	 return result;
   }
}
