/*
 * Stand-in for GCMBaseIntentService from Google's GCM client library (gcm.jar), which cannot be
 * had here (no registry serves it). Like the real one, it is the IntentService that the app's
 * GCMIntentService extends: onHandleIntent takes the intents of the messaging service (here sent
 * by the GCMRegistrar stand-in, or by whoever plays the push server) and calls the app's
 * callbacks:
 *  - com.google.android.c2dm.intent.REGISTRATION with registration_id: the id is stored
 *    (GCMRegistrar.getRegistrationId returns it from then on), then onRegistered; with
 *    unregistered: the id is cleared, then onUnregistered; with error: onError, except
 *    SERVICE_NOT_AVAILABLE, which goes to onRecoverableError and, when that says so, registers
 *    again;
 *  - com.google.android.c2dm.intent.RECEIVE: onMessage, or onDeletedMessages(total_deleted)
 *    when message_type is deleted_messages.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String TAG = "GCMBaseIntentService";

	private final String[] mSenderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
		mSenderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** Whether to try again after SERVICE_NOT_AVAILABLE; yes by default, as in the real library. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			handleRegistration(context, intent);
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			String messageType = intent.getStringExtra(GCMRegistrar.EXTRA_SPECIAL_MESSAGE);
			if (messageType == null) {
				onMessage(context, intent);
			} else if (GCMRegistrar.VALUE_DELETED_MESSAGES.equals(messageType)) {
				String total = intent.getStringExtra(GCMRegistrar.EXTRA_TOTAL_DELETED);
				if (total != null) {
					try {
						onDeletedMessages(context, Integer.parseInt(total));
					} catch (NumberFormatException e) {
						Log.e(TAG, "GCM returned invalid number of deleted messages: " + total);
					}
				}
			} else {
				Log.e(TAG, "Received unknown special message: " + messageType);
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
		String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);

		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
			return;
		}
		if (unregistered != null) {
			GCMRegistrar.clearRegistrationId(context);
			onUnregistered(context, unregistered);
			return;
		}
		if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
			if (onRecoverableError(context, error)) {
				GCMRegistrar.register(context, mSenderIds);
			}
		} else if (error != null) {
			onError(context, error);
		}
	}
}
