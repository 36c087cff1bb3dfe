/*
 * When its broadcast arrives, restarts LockScreenService if the lock screen preference is on, and
 * re-arms the word alarm if word push is on and an hour is stored. The alarm targets
 * AlarmReceiver, which opens the word activity.
 */
package kr.braronex.app.no1hsk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.service.LockScreenService;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent _intent) {
		KPsSharedPreferences pref = new KPsSharedPreferences(context);

		// LockScreenService 실행
		if(pref.get("isLockScreen", false)){
			Intent intent = new Intent(context, LockScreenService.class);
			context.startService(intent);
		}
		
		if(pref.get("isWordPush", false)) {
			// NotificationTime holds an hour of the day; -1 means none was stored, so no alarm is
			// set.
			int time = pref.get("NotificationTime", -1);
			
			if(time != -1){
				AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
	
				Intent intent = new Intent(context, AlarmReceiver.class);
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

				Calendar calendar = Calendar.getInstance();  
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);

				// The trigger falls on the hour: at 15:20 with time 9, the day advances and the
				// alarm is set for tomorrow 09:00:00.
				if(calendar.get(Calendar.HOUR_OF_DAY) > time){
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				
				calendar.set(Calendar.HOUR_OF_DAY, time);

				// set schedules a single trigger, not a repeating alarm.
				alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
			}
		}
	}
}
