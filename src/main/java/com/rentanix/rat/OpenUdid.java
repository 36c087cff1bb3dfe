/*
 * The tracker's device ids. The real lookups stand on Google's advertising-id service (Google Play
 * services), which cannot be had here; in its place both ids are ones the app keeps itself: each
 * is a random UUID made the first time it is asked for and stored in this class's own
 * preferences, so it stays the same on this device (until the app's data is cleared).
 *  - value / load(): the OpenUDID, the id the tracker sends as "udid" when it has no
 *    advertising id;
 *  - AdvertisingIdTask: the advertising-id lookup, run in the background; it answers the
 *    handler with a message what=100 whose obj is the id, or null when there is none.
 */
package com.rentanix.rat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.UUID;

public class OpenUdid {
	private static final String PREFS_NAME = "com.rentanix.rat.openudid";
	private static final String KEY_OPENUDID = "openudid";
	private static final String KEY_ADVERTISING_ID = "advertising_id";

	static final int MSG_ADVERTISING_ID = 100;

	public static String value = null;

	public static void load(Context context) {
		value = getStoredId(context, KEY_OPENUDID);
	}

	private static synchronized String getStoredId(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}

	public static class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
		private final Context mContext;
		private final Handler mHandler;

		public AdvertisingIdTask(Context context, Handler handler) {
			mContext = context;
			mHandler = handler;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return getStoredId(mContext, KEY_ADVERTISING_ID);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String advertisingId) {
			Message msg = Message.obtain(mHandler, MSG_ADVERTISING_ID, advertisingId);
			mHandler.sendMessage(msg);
		}
	}
}
