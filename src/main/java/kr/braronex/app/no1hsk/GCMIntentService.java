/*
 * Handles GCM callbacks. onMessage copies the message extras into the static Push fields and
 * derives mType from whether a link and an image are present and from the target value. It then
 * posts a notification only if the isAppPush preference is true and the message text is non-empty.
 * generateNotification reads those same static fields and mType, so it depends on onMessage having
 * just filled them in. The notification opens MoonActivity with the link as data and a target
 * extra, and image types show a downloaded picture.
 */
package kr.braronex.app.no1hsk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;

@SuppressLint("NewApi")
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	/**
	 * Static state written by onMessage and read by generateNotification; it keeps its value
	 * between messages.
	 */
	private static int mType = 0;

	private static final int PUSH_ONLY_TEXT = 0;
	private static final int PUSH_WITH_LINK = 1;
	private static final int PUSH_WITH_IMG = 2;
	private static final int PUSH_WITH_IMG_LINK = 3;
	private static final int PUSH_WITH_LINK_WEB = 4;
	private static final int PUSH_WITH_IMG_LINK_WEB = 5;

	public GCMIntentService() {
		super(GCMCommonUtilities.SENDER_ID);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		MLOG.i(TAG, "Device registered: regId = " + registrationId);
		Log.d("PUSH", "Device registered: regId = " + registrationId);

		KPsUtils.getGmail(context);
	}

	/**
	 * Method called on device un registered
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		MLOG.i(TAG, "Device unregistered");
	}

	/**
	 * Each incoming message overwrites these shared fields.
	 */
	private static class Push { // push 전역변수 선언.
		static String title;
		static String message;
		static String link_url;
		static String img_url;
		static String target;
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		MLOG.i(TAG, "Received message" + intent.getExtras().getString("product"));
		// The title comes from "real_title", the body text from "push_title", and the link from
		// "push_content".
		Push.title = intent.getExtras().getString("real_title");
		Push.message = intent.getExtras().getString("push_title");
		Push.link_url = intent.getExtras().getString("push_content");
		Push.img_url = intent.getExtras().getString("img_url");
		Push.target = intent.getExtras().getString("target");

		// Examples: a link, no image and target "WEB" give PUSH_WITH_LINK_WEB (4); a link, an
		// image and a null target give PUSH_WITH_IMG_LINK (3). If a link is present and the target
		// is neither null, "WEB" nor "APP", no branch matches and mType keeps its previous value.
		if (TextUtils.isEmpty(Push.link_url)) { // 링크가 없는 푸쉬인 경우.
			if (TextUtils.isEmpty(Push.img_url)) { // 이미지검사.
				// Only Message.
				mType = PUSH_ONLY_TEXT;
			} else {
				// Image with Message.
				mType = PUSH_WITH_IMG;
			}
		} else {
			if (TextUtils.isEmpty(Push.img_url) && TextUtils.equals(Push.target, "WEB")) {
				// Link with Message.
				mType = PUSH_WITH_LINK_WEB;
			} else if (!TextUtils.isEmpty(Push.img_url) && TextUtils.equals(Push.target, "WEB")) {
				mType = PUSH_WITH_IMG_LINK_WEB;
			} else if (TextUtils.isEmpty(Push.img_url) && (Push.target == null || TextUtils.equals(Push.target, "APP"))) {
				mType = PUSH_WITH_LINK;
			} else if (!TextUtils.isEmpty(Push.img_url) && (Push.target == null || TextUtils.equals(Push.target, "APP"))) {
				mType = PUSH_WITH_IMG_LINK;
			}
		}

		KPsSharedPreferences pref = new KPsSharedPreferences(this);
		// isAppPush defaults to false, so nothing is shown until the user accepts in
		// HomeFragment's dialog. The type is still computed.
		if (pref.get("isAppPush", false) == true && !TextUtils.isEmpty(Push.message)) {
			generateNotification(context);
		}
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		MLOG.i(TAG, "Received deleted messages notification");
		getString(R.string.gcm_deleted, total);
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		MLOG.i(TAG, "Received error: " + errorId);
		// Only ACCOUNT_MISSING produces a toast, which tells the user a Google account must be
		// registered to receive notices.
		if ("ACCOUNT_MISSING".equals(errorId)) {
			Toast.makeText(context, "구글계정을 등록하여야 공지서비스를 받을수 있습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		MLOG.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder myNotification = null;

		myNotification = new NotificationCompat.Builder(context);

		try {
			// If this class lookup fails, the catch below only prints the trace and no
			// notification is posted.
			Intent notificationIntent = new Intent(context, Class.forName("kr.braronex.app.no1hsk.MoonActivity"));
			// NEW_TASK is needed to launch an activity from a non-activity context; CLEAR_TOP
			// reuses an existing MoonActivity.
			notificationIntent.setFlags(notificationIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			// Text-only and image-only pushes add no data and no target, so they just open
			// MoonActivity.
			switch (mType) {
			case PUSH_WITH_LINK:
				notificationIntent.setData(Uri.parse(Push.link_url));
				notificationIntent.putExtra("target", "APP");
				break;
			case PUSH_WITH_IMG_LINK:
				notificationIntent.setData(Uri.parse(Push.link_url));
				notificationIntent.putExtra("target", "APP");
				break;
			case PUSH_WITH_LINK_WEB:
				notificationIntent.setData(Uri.parse(Push.link_url));
				notificationIntent.putExtra("target", "WEB");
				break;
			case PUSH_WITH_IMG_LINK_WEB:
				notificationIntent.setData(Uri.parse(Push.link_url));
				notificationIntent.putExtra("target", "WEB");
				break;
			}

			// Request code 0 with FLAG_ONE_SHOT means the pending intent can be fired only once.
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

			Bitmap pushImg = null;
			// The image is downloaded synchronously before the notification is built.
			if (mType == PUSH_WITH_IMG || mType == PUSH_WITH_IMG_LINK || mType == PUSH_WITH_IMG_LINK_WEB) {
				pushImg = getImageBitmap(Push.img_url);
			}

			// Replaces the builder created above with a fully configured one.
			myNotification = new NotificationCompat.Builder(context).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(pIntent).setContentTitle(Push.title).setContentText(Push.message).setDefaults(Notification.DEFAULT_ALL);

			// A null bitmap, from a failed download or decode, falls back to the big-text style.
			if (pushImg != null) {
				MLOG.i("Push", "Image Push");
				myNotification.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pushImg)
						.setBigContentTitle(Push.title).setSummaryText(Push.message));
			} else {
				MLOG.i("Push", "Text Push");
				myNotification.setStyle(new NotificationCompat.BigTextStyle().bigText(Push.message).setBigContentTitle(Push.title));
			}

			Notification notification = myNotification.build();
			// ID 0 is fixed, so each new push replaces the one currently shown.
			notificationManager.notify(0, notification);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the URL, decodes the stream with BitmapFactory, and returns null if an IOException
	 * occurs or the data cannot be decoded.
	 */
	public static Bitmap getImageBitmap(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			MLOG.e(TAG, "Error getting bitmap", e);
		}
		return bm;
	}
}
