package kr.braronex.app.no1hsk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;

/**
 * Quiz shown over the lock screen. Answering opens NotificationActivity with the result and
 * finishes this activity.
 */
public class LockScreenActivity extends Activity {
	View decorView;
	int uiOption;

	TextView tvQuestion; // 문제를 나타내는 텍스트뷰

	Button btnAnswer1, btnAnswer2, btnAnswer3; // 답을 담을 버튼

	int correctNumber; // 정답이 있는 버튼 번호 저장
	int questionNumber; // 문제 번호 저장

	ImageView ivUnLock;

	private RelativeLayout.LayoutParams layoutParams;

	String[] questions = { "爱|사랑하다", "八|여덟", "爸爸|아버지", "北京|베이징", "杯子|잔" };

	KPsSharedPreferences pref = new KPsSharedPreferences(this);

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
		// Hide the navigation bar.
		uiOption = getWindow().getDecorView().getSystemUiVisibility();

		// Hiding the navigation bar needs API 14 and sticky immersive mode needs API 19, so each
		// flag is added only where supported. onWindowFocusChanged reapplies uiOption when focus
		// returns.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		decorView.setSystemUiVisibility(uiOption);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * 문제를 출제하는 메소드
	 */
	private void createQuestion() {
		// QuestionNumber must be a valid index into questions, 0 to 4. Each entry is
		// "word|meaning". "[|]" splits on a literal pipe, since a bare "|" is regex alternation.
		questionNumber = pref.get("QuestionNumber", 0);
		String[] splitqWord = questions[questionNumber].split("[|]");
		String word = splitqWord[0];
		String mean = splitqWord[1];

		// 정답인 버튼 번호를 생성 (0 ~ 2)
		correctNumber = new Random().nextInt(3);

		// These first draws are always replaced inside the loop.
		int incorrectNumber1 = new Random().nextInt(5); // 오답1을 위한 overlap체크 위한 임시number
		int incorrectNumber2 = new Random().nextInt(5); // 오답2를 위한 overlap체크 위한 임시number

		boolean isNomatch = true; // overlap 체크 하는 임시 변수
		// 문제가 겹치지 않도록 한다.
		// 같은 문제가 출제되지 않도록!

		while (isNomatch) {
			incorrectNumber1 = new Random().nextInt(5);
			incorrectNumber2 = new Random().nextInt(5);
			if (questionNumber != incorrectNumber1 && questionNumber != incorrectNumber2 && incorrectNumber1 != incorrectNumber2)
				isNomatch = false;
			// 정답으로 출제된 문제와 오답의 문제가 겹치지 않게한다!!
			// 오답1과 오답2 가 같은 문제가 겹치지 않게 한다.
			// 위의 조건을 만족하면 isNomatch = false로 두어 while문을 빠져나간다.
		}

		String incorrectWord1 = questions[incorrectNumber1].split("[|]")[1];
		String incorrectWord2 = questions[incorrectNumber2].split("[|]")[1];

		tvQuestion.setText(word); // 단어와 뜻 사이에 "|"를 두어 쪼개서 필요한 정보만 뿌려준다
		// Button order 0 to 2 must match the indices passed to checkAnswer by onClickListener.
		switch (correctNumber) { // 정답버튼이되야 하는 버튼번호가 0 ~ 2사이 인데, 그 값에 따라 텍스트를 뿌려준다
			case 0: // correctNumber가 0 -> 정답은 첫번째 버튼
				btnAnswer1.setText("1. " + mean); // 정답의 뜻을
				btnAnswer2.setText("2. " + incorrectWord1); // 오답에 문제를
				btnAnswer3.setText("3. " + incorrectWord2); // 표시해 준다.
				break;
			case 1: // correctNumber가 1 -> 정답은 두번째 버튼
				btnAnswer1.setText("1. " + incorrectWord1);
				btnAnswer2.setText("2. " + mean);
				btnAnswer3.setText("3. " + incorrectWord2);
				break;
			case 2:
				btnAnswer1.setText("1. " + incorrectWord1);
				btnAnswer2.setText("2. " + incorrectWord2);
				btnAnswer3.setText("3. " + mean);
				break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			decorView.setSystemUiVisibility(uiOption);
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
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
			}
		}
	};

	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			return false;
		}
	};

	/**
	 * 리스너에서 받은 버튼번호와 정답버튼번호가 일치하는지 검사해서 결과 화면을 띄운다
	 * @param number
	 */
	public void checkAnswer(int number) { // 정답체크
		if (correctNumber == number) { // 버튼에 번호가 있어서 정답버튼과 맞으면
			answerActivityStart("correct");
		} else { // 다르면
			answerActivityStart("incorrect");
		}
	}

	/**
	 * The result is passed in the "answer" extra as "correct" or "incorrect". finish() keeps the
	 * quiz out of the back stack.
	 */
	public void answerActivityStart(String answer) { // answer가 "correct"이면 정답 아니면 오답
		Intent activityIntent = new Intent(Intent.ACTION_MAIN, null);
		activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		ComponentName cn = new ComponentName("kr.braronex.app.no1hsk", "kr.braronex.app.no1hsk.NotificationActivity");
		activityIntent.setComponent(cn);

		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bd = new Bundle();
		bd.putString("answer", answer);
		activityIntent.putExtras(bd);

		startActivity(activityIntent);

		this.finish();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored, so the quiz can only be left by answering.
		return;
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
		// Home key events are consumed here.
		if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			System.out.println("alokkkkkkkkkkkkkkkkk");
			return true;
		}

		return false;
	}
}
