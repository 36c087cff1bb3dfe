package kr.braronex.app.no1hsk.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import kr.braronex.app.no1hsk.LockScreenReceiver;

/**
 * Keeps the lock-screen quiz on: while it runs, LockScreenReceiver gets the screen-off broadcast
 * (which only a receiver registered at run time can get) and opens the quiz.
 */
public class LockScreenService extends Service {
	private LockScreenReceiver mReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mReceiver = new LockScreenReceiver();
		registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public void onDestroy() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}
}
