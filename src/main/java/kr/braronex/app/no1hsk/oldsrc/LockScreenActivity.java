/*
 * Shows a vocabulary quiz in front of the lock screen. onCreate binds three answer buttons and
 * builds one question from the fixed word list. It then hides the navigation bar and sets window
 * flags so the activity can appear above the keyguard. The question index comes from the stored
 * preference "QuestionNumber", and the right answer's button slot is drawn at random and kept in
 * correctNumber. A button tap compares its slot with that value, and either result is passed to
 * answerActivityStart, which opens another activity and closes this one.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;

public class LockScreenActivity extends Activity {

	Button btnAnswer1, btnAnswer2, btnAnswer3;
	TextView tvQuestion;
	ImageView ivUnLock;
	View decorView;
	/**
	 * uiOption keeps the flags built in fullScreenMode so onWindowFocusChanged can set them again;
	 * correctNumber is the 0-based slot, 0 to 2, of the button showing the right meaning.
	 */
	int uiOption, questionNumber, correctNumber;

	private RelativeLayout.LayoutParams layoutParams;

	/**
	 * Each entry is a word and its meaning joined by a pipe; part 0 is shown as the question and
	 * part 1 is used as answer text. The wrong answers are drawn with nextInt(5), which ties the
	 * draw to these five entries.
	 */
	String questions[] = new String[] { "爱|사랑하다", "八|여덟", "爸爸|아버지", "北京|베이징",
			"杯子|잔" };
	KPsSharedPreferences pref = new KPsSharedPreferences(LockScreenActivity.this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lockscreen);

		tvQuestion = (TextView) findViewById(R.id.tv_question);
		btnAnswer1 = (Button) findViewById(R.id.btn_answer1);
		btnAnswer1.setOnClickListener(onClickListener);
		btnAnswer2 = (Button) findViewById(R.id.btn_answer2);
		btnAnswer2.setOnClickListener(onClickListener);
		btnAnswer3 = (Button) findViewById(R.id.btn_answer3);
		btnAnswer3.setOnClickListener(onClickListener);
		ivUnLock = (ImageView) findViewById(R.id.iv_lockoff);
		ivUnLock.setOnTouchListener(onTouchListener);

		createQuestion();

		fullScreenMode();
	}

	private void fullScreenMode() {
		decorView = getWindow().getDecorView();
		// Starts from the current flags so bits already set are kept, then ORs in only those the
		// running API level supports.
		uiOption = getWindow().getDecorView().getSystemUiVisibility();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		decorView.setSystemUiVisibility(uiOption);
		// Keeping the screen on and showing when locked lets the quiz stay in front of the
		// keyguard.
		getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	private void createQuestion() {
		// Falls back to 0 when nothing is stored; the value indexes questions directly.
		questionNumber = pref.get("QuestionNumber", 0);
		
		// split takes a regex, so the pipe is wrapped in a character class to match it literally.
		String[] splitqWord = questions[(questionNumber)].split("[|]");
		String word = splitqWord[0];
		String mean = splitqWord[1];

		String incrrectWord1;
		String incrrectWord2;
		String[] splitiWord01;
		String[] splitiWord02;
		correctNumber = new Random().nextInt(3);
		int incorrectNumber1 = new Random().nextInt(5);
		int incorrectNumber2 = new Random().nextInt(5);

		boolean isNomatch = true;

		// pick two distinct wrong answers that differ from the question
		while (isNomatch) {
			// Both indexes are redrawn on each pass, and the loop ends only when both differ from
			// questionNumber and from each other. With one of five entries excluded there are 4 ×
			// 3 = 12 good pairs out of 25, so about half the passes succeed.
			incorrectNumber1 = new Random().nextInt(5);
			incorrectNumber2 = new Random().nextInt(5);

			if (questionNumber != incorrectNumber1
					&& questionNumber != incorrectNumber2
					&& incorrectNumber1 != incorrectNumber2) {

				isNomatch = false;
			}
		}

		splitiWord01 = questions[incorrectNumber1].split("[|]");
		incrrectWord1 = splitiWord01[1];

		splitiWord02 = questions[incorrectNumber2].split("[|]");
		incrrectWord2 = splitiWord02[1];

		tvQuestion.setText(word);

		// Example: correctNumber 1 puts the meaning on the second button and the two wrong
		// meanings on the first and third, which matches checkAnswer(1) from btn_answer2.
		switch (correctNumber) {
		case 0:
			btnAnswer1.setText("1. " + mean);
			btnAnswer2.setText("2. " + incrrectWord1);
			btnAnswer3.setText("3. " + incrrectWord2);
			break;
		case 1:
			btnAnswer1.setText("1. " + incrrectWord1);
			btnAnswer2.setText("2. " + mean);
			btnAnswer3.setText("3. " + incrrectWord2);
			break;
		case 2:
			btnAnswer1.setText("1. " + incrrectWord1);
			btnAnswer2.setText("2. " + incrrectWord2);
			btnAnswer3.setText("3. " + mean);
			break;
		}
	}

	/**
	 * The empty body keeps the back key from leaving the quiz.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The saved flags are applied again each time the window regains focus.
		if (hasFocus) {
			decorView.setSystemUiVisibility(uiOption);
		}
	}

	OnTouchListener onTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Maps each button id to its 0-based slot, the same numbering correctNumber uses.
			switch (v.getId()) {
			case R.id.btn_answer1:
				checkAnswer(0);
				break;
			case R.id.btn_answer2:
				checkAnswer(1);
				break;
			case R.id.btn_answer3:
				checkAnswer(2);
				break;
			default:
				break;
			}
		}
	};

	public void checkAnswer(int number) {
		if (correctNumber == number) {
			answerActivityStart("correct");
		} else {
			answerActivityStart("incorrect");
		}
	}

	public void answerActivityStart(String answer) {
		// An explicit intent to NotificationActivity with FLAG_ACTIVITY_NEW_TASK. The outcome
		// travels as the extra "answer", either "correct" or "incorrect".
		Intent activityIntent = new Intent(Intent.ACTION_MAIN, null);
		activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName("kr.braronex.app.no1hsk", "kr.braronex.app.no1hsk.NotificationActivity");
		activityIntent.setComponent(cn);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bd = new Bundle();
		bd.putString("answer", answer);
		activityIntent.putExtras(bd);
		
		startActivity(activityIntent);
		// Finishing right after the start keeps the quiz out of the back stack.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if ((event.getKeyCode() == KeyEvent.KEYCODE_POWER)
				|| (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (event.getKeyCode() == KeyEvent.KEYCODE_POWER)) {
			return false;
		}

		// A home key event that reaches the activity is reported as consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			System.out.println("alokkkkkkkkkkkkkkkkk");
			return true;
		}

		return false;
	}

}
