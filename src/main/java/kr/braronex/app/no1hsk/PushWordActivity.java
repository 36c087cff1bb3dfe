/*
 * Shown when a word notification fires. It first re-arms the alarm for the next day, then fills
 * its views with one random word from the local database and closes on any tap. The alarm is reset
 * on each creation, so each showing schedules the following one.
 */
package kr.braronex.app.no1hsk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;

import org.json.JSONObject;

public class PushWordActivity extends Activity {

    View mLayout;
    TextView mWordView;
    TextView mMeaningView;
    TextView mSoundView;
    Button mOkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KPsSharedPreferences pref = new KPsSharedPreferences(this);
        // The saved NotificationTime hour is used below as HOUR_OF_DAY; -1 comes back when nothing
        // was saved.
        int notiTime = pref.get("NotificationTime", -1);

        // Schedule the next word notification for tomorrow at the chosen hour
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, AlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, i, 0);
        // Example: created at 14:37 with notiTime 9, minutes and seconds go to 0, the date moves
        // one day ahead and the hour becomes 9, giving tomorrow 09:00:00; the milliseconds of the
        // current time are kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, notiTime);
        // RTC_WAKEUP fires on wall-clock time and wakes the device; setting an equal PendingIntent
        // again replaces the earlier alarm rather than adding a second one.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

        setContentView(R.layout.push_word);
        mLayout = findViewById(R.id.root);
        mWordView = (TextView) findViewById(R.id.tv_word);
        mMeaningView = (TextView) findViewById(R.id.tv_mean);
        mSoundView = (TextView) findViewById(R.id.tv_sound);
        mOkButton = (Button) findViewById(R.id.button_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Taps on the whole root layout close the screen, just like the OK button.
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        JSONObject obj = MoonDatabaseHelper.getRandomWord(this);

        mWordView.setText(obj.optString("word"));

        String[] means = {obj.optString("mean0"), obj.optString("mean1"), obj.optString("mean2")};
        // The record holds three candidate meanings and sounds, and answer is the slot of the
        // correct one, so both arrays are read at that index; answer 1 shows mean1 and sound1.
        int correctIndex = obj.optInt("answer");

        mMeaningView.setText(means[correctIndex]);

        String[] sounds = {obj.optString("sound0"), obj.optString("sound1"), obj.optString("sound2")};

        mSoundView.setText(sounds[correctIndex]);
    }
}
