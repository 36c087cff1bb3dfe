/*
 * When its broadcast arrives, opens PushWordActivity; NEW_TASK is needed because a receiver's
 * context is not an activity.
 */
package kr.braronex.app.no1hsk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent in =  new Intent(context, PushWordActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(in);
	}
	
}
