/*
 * Opens the lock-screen quiz each time the screen turns off, but not while a call is ringing or in
 * progress. On the first broadcast it fetches the telephony service and registers a call-state
 * listener, which keeps the idle flag current for later broadcasts.
 */
package kr.braronex.app.no1hsk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class LockScreenReceiver extends BroadcastReceiver {
	private TelephonyManager mTelephonyManager = null;
	private boolean mIsPhoneIdle = true;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		if ( mTelephonyManager == null ) {
			mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
	        
			mTelephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		if ( mIsPhoneIdle == true && intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ) {
			Intent i = new Intent(context, LockScreenQuizActivity.class);
			// NEW_TASK is needed to start an activity from a receiver context, and NO_HISTORY
			// keeps the quiz off the back stack once it is left.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(i);
		}
	}

	private PhoneStateListener phoneListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Both ringing and an active call block the quiz; only returning to idle allows it
			// again.
			switch ( state ) {
				case TelephonyManager.CALL_STATE_IDLE :		// 대기중
					mIsPhoneIdle = true;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:	// 통화중
					mIsPhoneIdle = false;
					break;
				case TelephonyManager.CALL_STATE_RINGING:	// 전화 수신중
					mIsPhoneIdle = false;
					break;
				default :
					break;
			}
		}
		
	};

}
