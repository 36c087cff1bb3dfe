/*
 * Repeatedly sleeps and then sends the handler an empty message whose what is the current day
 * counter, until stopForever clears isRun. The first wait, from calSleepTime, lasts about 30
 * seconds; each later one lasts 60 seconds.
 */
package kr.braronex.app.no1hsk.service;

import android.os.Handler;
import android.util.Log;

import java.util.Calendar;

public class ServiceThread extends Thread {
    Handler handler;
    boolean isRun = true;
    int count = 0;
    int day = 1;

    public ServiceThread(Handler handler) {
        this.handler = handler;
    }

    public void stopForever() {
        synchronized (this) {
            this.isRun = false;
            day = 1;
        }
    }

    public long calSleepTime(Calendar today, int day) {
        Calendar setday = Calendar.getInstance();
        setday.add(Calendar.SECOND, 30);
        Log.d("SetDay", setday.toString());
        //지금부터 30초 뒤의 시각과 today 의 시간 차이를 구한다.
        long difference = setday.getTimeInMillis() - today.getTimeInMillis();
        return difference;
    }

    @Override
    public void run() {
        Calendar today = Calendar.getInstance();
        while (isRun) {
            try {
                Log.d("day", today.toString());
                if (day == 1) {
                    Thread.sleep(calSleepTime(today, day));
                } else {
                    Thread.sleep(60000); // 1분
                }
            } catch (Exception e) {
            }
            handler.sendEmptyMessage(day);
            day++;
        }
    }
}
