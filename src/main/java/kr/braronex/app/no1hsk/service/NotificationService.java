package kr.braronex.app.no1hsk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import kr.braronex.app.no1hsk.MoonActivity;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.oldsrc.NotificationActivity;

/**
 * Started service whose onCreate posts notification 777 and opens NotificationActivity. This
 * happens only on creation, not on each start.
 */
public class NotificationService extends Service {

    ServiceThread thread;
    NotificationManager notificationManager;
    Notification notification;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    // 데이터를 전달할 필요가 없으면 return  null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //서비스가 호출될 때마다 실행
        new KPsSharedPreferences(this).get("NotificationTime", 0);
        // Only refreshes the manager reference. The notification is posted just once, in onCreate.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        return START_STICKY;
    }
    // START_STICKY는 서비스가 죽더라도 다시 살아남
    // 단 null Intent 인스턴스로 호출됨

    @Override
    public void onDestroy() {
        // 서비스가 종료될 때 실행
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        new KPsSharedPreferences(this).get("NotificationTime", 0);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent1 = new Intent(this, MoonActivity.class);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0,
                        intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        //intent가 실행될 때 실행할 Activity 설정
        //PendingIntent.FLAG_UPDATE_CURRENT 는 동일한 인텐트가 있으면 데이터(object extras)를 교체
        notification = new Notification.Builder(getApplicationContext())
                .setContentTitle("Content Title")
                .setContentText("Content Text")
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("알림!!!")
                .setContentIntent(pendingIntent)
                .build();

        //소리 알림
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
        //사용자가 누르면 알림 삭제
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Reusing id 777 replaces the earlier notification, and cancel(777) removes it.
        notificationManager.notify(777,notification);
        // id는 상태바 알림을 제거할 때 id로 사용

        Toast.makeText(NotificationService.this, "뜸?", Toast.LENGTH_LONG).show();

        Intent i = new Intent(NotificationService.this, NotificationActivity.class);
        // NEW_TASK is required when starting an activity from a Service context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

        super.onCreate();
    }


    //서비스 Handler
    class myServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

        }
    }
}
