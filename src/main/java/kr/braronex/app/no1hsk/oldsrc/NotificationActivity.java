/*
 * Shows a full-screen word card over the lock screen, taking a word and its meaning from a fixed
 * five-entry list by rotating indexes stored in shared preferences. If the extras carry a
 * non-empty "answer", it shows a correct or wrong title and advances "QuestionNumber". If the
 * extras carry an empty answer, it shows the logo and advances "NotificationNumber". Without
 * extras, it also posts a system notification that opens MainActivity. Touching the layout closes
 * the screen.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;

public class NotificationActivity extends Activity {
	ImageView ivLogo;
	TextView tvTitle, tvWord, tvMean;
	RelativeLayout rlNotifocation;

	PowerManager.WakeLock wl;
	
	/**
	 * Each entry is "word|meaning". Index 0 of the split fills tvWord and index 1 fills tvMean, so
	 * every entry needs exactly one pipe.
	 */
	String questions[] = { "爱|사랑하다" , "八|여덟" , "爸爸|아버지" , "北京|베이징" , "杯子|잔"};
	
	KPsSharedPreferences pref = new KPsSharedPreferences(this);
//	알림
	NotificationManager Notifi_M;
	Notification Notifi ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		
		View decorView = getWindow().getDecorView();

		// The flags are OR-ed into the current visibility so bits that are already set stay in
		// place.
		int uiOption = getWindow().getDecorView().getSystemUiVisibility();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // keep immersive mode sticky
		}

		decorView.setSystemUiVisibility(uiOption);
		// show over the lock screen and wake the display
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		ivLogo = (ImageView)findViewById(R.id.iv_notilogo);
		tvTitle = (TextView)findViewById(R.id.tv_notititle);
		tvWord = (TextView)findViewById(R.id.tv_word);
		tvMean = (TextView)findViewById(R.id.tv_mean);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    String answer = extras.getString("answer");
		    if(!answer.isEmpty()){
		    	ivLogo.setVisibility(View.GONE);
				tvTitle.setVisibility(View.VISIBLE);
			    // This index is kept apart from "NotificationNumber", so quiz answers and plain
			    // cards move through the list on their own.
			    int questionNumber = pref.get("QuestionNumber", 0);
			    // The pipe sits in a character class because a bare "|" is regex alternation and
			    // would not split at the pipe.
			    String[] splitAnswerWord = questions[questionNumber].split("[|]");
		    	tvWord.setText(splitAnswerWord[0]);
		    	tvMean.setText(splitAnswerWord[1]);
		    	// Any answer value other than "correct" is shown as wrong.
		    	if(answer.equals("correct")){
		    		tvTitle.setText("정답입니다.");
		    	}else{
		    		tvTitle.setText("오답입니다.");
		    	}
		    	// Wraps around the list. For example, a stored index of 4 shows the entry "杯子|잔",
		    	// becomes 5, which equals the length, and is stored as 0.
		    	questionNumber++;
		    	if (questionNumber>=questions.length){
		    		questionNumber = 0;
		    	}
		    	pref.put("QuestionNumber", questionNumber);
		    }else{
		    	int NotiNumber = pref.get("NotificationNumber", 0);
		    	ivLogo.setVisibility(View.VISIBLE);
		    	tvTitle.setVisibility(View.GONE);
		    	String[] splitAnswerWord = questions[NotiNumber].split("[|]");
		    	tvWord.setText(splitAnswerWord[0]);
		    	tvMean.setText(splitAnswerWord[1]);
		    	NotiNumber++;
		    	if (NotiNumber>=questions.length){
		    		NotiNumber = 0;
		    	}
		    	pref.put("NotificationNumber", NotiNumber);
		    }
		    Log.i("",answer);
		}else{

	    	int NotiNumber = pref.get("NotificationNumber", 0);
	    	ivLogo.setVisibility(View.VISIBLE);
	    	tvTitle.setVisibility(View.GONE);
	    	String[] splitAnswerWord = questions[NotiNumber].split("[|]");
	    	tvWord.setText(splitAnswerWord[0]);
	    	tvMean.setText(splitAnswerWord[1]);
			//알림
			Notifi_M = ( NotificationManager ) getSystemService(Context.NOTIFICATION_SERVICE); 
			 
			Intent intent = new Intent(this, MainActivity.class); 
			// With request code 0 and FLAG_UPDATE_CURRENT, each post reuses the same PendingIntent
			// and refreshes it.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
			
			Notifi = new Notification.Builder(getApplicationContext())
			        .setContentTitle(splitAnswerWord[0])
			        .setContentText(splitAnswerWord[1])
			        .setSmallIcon(R.drawable.ic_launcher)
			        .setTicker("예시 학습앱")
			        .setContentIntent(pendingIntent).build(); 
			
			
			//소리추가
			Notifi.defaults = Notification.DEFAULT_SOUND;
			// 알림소리를 한번만 내도록
			Notifi.flags = Notification.FLAG_ONLY_ALERT_ONCE ;
			// 확인하면 자동으로 알림이 제거 되도록
			Notifi.flags |= Notification.FLAG_AUTO_CANCEL;
			
			
			// The id is the entry index before it is incremented, so each of the five entries has
			// its own id. Posting the same entry again replaces its earlier notification.
			Notifi_M.notify(NotiNumber,Notifi);
	    	NotiNumber++;
	    	if (NotiNumber>=questions.length){
	    		NotiNumber = 0;
	    	}
	    	pref.put("NotificationNumber", NotiNumber);
		}

		rlNotifocation = (RelativeLayout)findViewById(R.id.rl_notification);
		rlNotifocation.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				// Returning true consumes the touch, so the first touch closes the screen.
				return true;
			}
		});
	}
}
