/*
 * Stand-in for the client half of Google Cloud Messaging (GCMRegistrar in Google's gcm.jar),
 * which cannot be had here: no registry serves that jar, and the Google services behind it are
 * not on this machine.
 *
 * register() plays the part of the Google services: it makes the registration id itself (a hash
 * of the package, this device's stand-in id and the sender ids, so the same app on the same
 * device always gets the same id) and delivers it the way Google's service does, as a
 * com.google.android.c2dm.intent.REGISTRATION intent with the extra registration_id, started on
 * the app's <package>.GCMIntentService. The id is stored (by GCMBaseIntentService, as the real
 * library does) in this stand-in's own preferences, where getRegistrationId reads it.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;
import java.util.UUID;

public final class GCMRegistrar {
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_SPECIAL_MESSAGE = "message_type";
	static final String VALUE_DELETED_MESSAGES = "deleted_messages";
	static final String EXTRA_TOTAL_DELETED = "total_deleted";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_DEVICE_ID = "deviceId";

	private GCMRegistrar() {
	}

	/** GCM needs Android 2.2 (API 8) or later; throws UnsupportedOperationException below that. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Checks that the manifest declares what delivery needs: the permission
	 * <package>.permission.C2D_MESSAGE and the service <package>.GCMIntentService. Throws
	 * IllegalStateException when one is missing.
	 */
	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String permissionName = packageName + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permissionName);
		}
		String serviceName = getServiceClassName(context);
		try {
			packageManager.getServiceInfo(new ComponentName(packageName, serviceName), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + serviceName + " in the manifest");
		}
	}

	/** The stored registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Registers the app for the given senders; the result reaches the app's GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder source = new StringBuilder(context.getPackageName())
				.append('|').append(getDeviceId(context));
		for (String senderId : senderIds) {
			source.append('|').append(senderId);
		}

		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setClassName(context.getPackageName(), getServiceClassName(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, sha256Hex(source.toString()));
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	static String getServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	// This device as the stand-in's messaging service knows it: made once, then kept.
	private static String getDeviceId(Context context) {
		SharedPreferences prefs = getPreferences(context);
		String deviceId = prefs.getString(PROPERTY_DEVICE_ID, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString(PROPERTY_DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String sha256Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
