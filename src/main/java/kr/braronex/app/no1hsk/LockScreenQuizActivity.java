/*
 * Shows a vocabulary quiz over the lock screen and reveals the answer when a choice is tapped or
 * the unlock icon is dragged far enough. onCreate hides the question area, sets full-screen and
 * lock-screen window flags, and wires the buttons and drag gesture. It then loads one word, either
 * from the local database when offline or from the server when online. A server failure falls back
 * to the local database, and a successful server word is stored locally for later offline use. The
 * correct answer index and the last drag distance are fields shared between the loaders and the
 * listeners.
 */
package kr.braronex.app.no1hsk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;
import kr.braronex.app.no1hsk.libs.MyJsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockScreenQuizActivity extends Activity {

    RelativeLayout rlBackground;
    ImageView ivBackGround;
    ImageView ivUnLock;
    ImageView ivUnLockCircle;
    TextView tvQuestion;
    Button btnAnswer1;
    Button btnAnswer2;
    Button btnAnswer3;
    View mQuestionArea;
    View mResultView;
    /**
     * Index of the correct meaning: 0, 1 or 2. It picks both the winning button and the entry
     * shown from the meaning and sound arrays, so any other value would overrun those
     * three-element arrays.
     */
    int mCorrectAnswer;
    JSONArray mJsonArray = new JSONArray();
    /**
     * Straight-line distance in pixels of the current or last drag, written by onScroll and read
     * when the finger lifts.
     */
    double mDragDistance;
    /**
     * System UI flags captured before full-screen mode is applied, so onDestroy can put them back.
     */
    int mPrevUIOption;

    TextView mResultTitleView;
    TextView mResultWordView;
    TextView mResultMeaningView;
    TextView mResultSoundView;
    TextView mResultEndView;
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a tap on the button whose position matches mCorrectAnswer counts as correct.
            // For example, with mCorrectAnswer 1 only btnAnswer2 matches, and taps on the other
            // two fall through to false.
            boolean isCorrect = false;
            if ( v.equals(LockScreenQuizActivity.this.btnAnswer1) && 
            	 LockScreenQuizActivity.this.mCorrectAnswer == 0) {
            	// 1번
            	// 정답
            	isCorrect = true;
            } else if (v.equals(LockScreenQuizActivity.this.btnAnswer2) && 
            	LockScreenQuizActivity.this.mCorrectAnswer == 1) {
            	// 2번
            	// 정답
            	isCorrect = true;
            } else if (v.equals(LockScreenQuizActivity.this.btnAnswer3) && 
            	LockScreenQuizActivity.this.mCorrectAnswer == 2) {
            	// 3번
            	// 정답
            	isCorrect = true;
            }
            
            if (isCorrect) {
            	mResultTitleView.setText("정답입니다");
            } else {
            	mResultTitleView.setText("다음기회에");
            }
            // The result panel opens whether or not the answer was right; the word, meaning and
            // sound in it were filled in when the word loaded.
            mResultView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onDestroy() {

        // Restores the flags saved in onCreate so the immersive settings do not outlive the quiz.
        getWindow().getDecorView().setSystemUiVisibility(mPrevUIOption);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before fullScreenMode changes the flags, or the value restored in onDestroy
        // would already be the full-screen one.
        mPrevUIOption = getWindow().getDecorView().getSystemUiVisibility();
        fullScreenMode();
        setContentView(R.layout.lockscreen_quiz);
        tvQuestion = (TextView)findViewById(R.id.tv_question);
        btnAnswer1 = (Button)findViewById(R.id.btn_answer1);
        btnAnswer1.setOnClickListener(mOnClickListener);
        btnAnswer2 = (Button)findViewById(R.id.btn_answer2);
        btnAnswer2.setOnClickListener(mOnClickListener);
        btnAnswer3 = (Button)findViewById(R.id.btn_answer3);
        btnAnswer3.setOnClickListener(mOnClickListener);
        ivBackGround = (ImageView)findViewById(R.id.ivBackground);
        ivUnLock = (ImageView)findViewById(R.id.iv_lockoff);
        ivUnLockCircle = (ImageView)findViewById(R.id.iv_lockoff_circle);

        mQuestionArea = findViewById(R.id.question_area);
        // Kept hidden until a word has been loaded and placed into the question and buttons.
        mQuestionArea.setVisibility(View.INVISIBLE);

        mResultTitleView = (TextView)findViewById(R.id.tv_correct_incorrect);
        mResultWordView = (TextView)findViewById(R.id.tv_word);
        mResultMeaningView = (TextView)findViewById(R.id.tv_mean);
        mResultEndView = (TextView)findViewById(R.id.tv_end);
        mResultSoundView = (TextView)findViewById(R.id.tv_sound);
        mResultView = findViewById(R.id.quiz_result);

        Button okBtn = (Button)findViewById(R.id.button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the quiz is left to this button because the back key is swallowed.
                finish();
            }
        });

        ivUnLock.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // mGestureDetector is assigned later in onCreate, but touches only arrive after
                // onCreate returns, so it is set by then. The detector turns moves into onScroll
                // calls that update the circle and mDragDistance.
                mGestureDetector.onTouchEvent(event);
                int action = event.getAction();
                // 손을 떼었을 경우 원 크기를 되돌리고, 충분히 끌었으면 결과 표시
                if (action == MotionEvent.ACTION_UP) {

                    ivUnLockCircle.animate().scaleX(1f).scaleY(1f).setDuration(300);
                    // Lifting after a drag longer than 300 pixels reveals the result panel with
                    // the answer, bypassing the buttons.
                    if (mDragDistance > 300) {
                        mResultTitleView.setText("정답은");
                        mResultView.setVisibility(View.VISIBLE);
                    }
                }
                // Returning true keeps this view receiving the move and up events of the gesture.
                return true;
            }
        });

        mGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // The distance is measured from the original down point (e1) to the current point
                // (e2), not per step. For example, a move of 90 px across and 120 px down gives
                // 150.
                double distance = Math.sqrt(Math.pow((e2.getX() - e1.getX()), 2) + Math.pow((e2.getY() - e1.getY()), 2));
                Log.d("gesture", Double.toString(distance));

                mDragDistance = distance;

                // 끌어간 거리만큼 원을 확대
                float radius = ivUnLockCircle.getWidth() / 2;
                ivUnLockCircle.setScaleX((float)(distance / radius));
                ivUnLockCircle.setScaleY((float)(distance / radius));
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });


        // A status of 0 from KPsUtils is taken as having no connection.
        if (KPsUtils.getConnectivityStatus(this) == 0){
            // 오프라인 (디비에서 읽어오고 랜덤 한 가지 꺼내기)
            requestWordOffline();
        } else {
            // 온라인 (서버로부터 읽어오기)
            requestWordOnline();
        }
    }
    private GestureDetector mGestureDetector;

    public void requestWordOffline(){


        // The word fields are read with optString, so a missing field becomes an empty string. A
        // missing "answer" becomes 0, which makes the first meaning the correct one.
        JSONObject ob = MoonDatabaseHelper.getRandomWord(LockScreenQuizActivity.this);

        String word = ob.optString("word");
        String mean0 = ob.optString("mean0");
        String mean1 = ob.optString("mean1");
        String mean2 = ob.optString("mean2");
        String sound0 = ob.optString("sound0");
        String sound1 = ob.optString("sound1");
        String sound2 = ob.optString("sound2");

        mCorrectAnswer = ob.optInt("answer");
        String[] meanings = {mean0, mean1, mean2};

        String[] sounds = {sound0, sound1, sound2};

        tvQuestion.setText(word);
        btnAnswer1.setText("1. " + mean0);
        btnAnswer2.setText("2. " + mean1);
        btnAnswer3.setText("3. " + mean2);
        mResultWordView.setText(word);
        // The result panel gets the meaning and sound at the correct index. For example, with
        // answer 2 it shows mean2 and sound2.
        mResultMeaningView.setText(meanings[mCorrectAnswer]);
        mResultSoundView.setText(sounds[mCorrectAnswer]);

        mQuestionArea.setVisibility(View.VISIBLE);
    }

    public void requestWordOnline(){
    	String baseUrl = "http://www.quiz-server.example/app_moon/ajax_app_moon.php?mode=chinese_word";
    	MyAsyncHttpClient client = new MyAsyncHttpClient();
    	// Both failure overloads fall back to a locally stored word, so the question area still
    	// fills when the request fails.
    	client.get( baseUrl, new MyJsonHttpResponseHandler(LockScreenQuizActivity.this) {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // local sql lite db

                requestWordOffline();

                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // local sql lite db
                requestWordOffline();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
        	public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {

                String word = "";
                String mean0 = "";
                String mean1 = "";
                String mean2 = "";
                String sound0 = "";
                String sound1 = "";
                String sound2 = "";
                String background = "";
        		
        		try {
	                // Each field comes back URL-encoded and is decoded as UTF-8. For example,
	                // "a%20b" or "a+b" both become "a b".
	                word = URLDecoder.decode(jsonObj.optString("word"),"UTF-8");
	                mean0 = URLDecoder.decode(jsonObj.optString("mean0"),"UTF-8");
	                mean1 = URLDecoder.decode(jsonObj.optString("mean1"),"UTF-8");
	                mean2 = URLDecoder.decode(jsonObj.optString("mean2"),"UTF-8");
	                sound0 = URLDecoder.decode(jsonObj.optString("sound0"),"UTF-8");
	                sound1 = URLDecoder.decode(jsonObj.optString("sound1"),"UTF-8");
	                sound2 = URLDecoder.decode(jsonObj.optString("sound2"),"UTF-8");
                    mCorrectAnswer = jsonObj.optInt("answer");
	                background = URLDecoder.decode(jsonObj.optString("back_img"), "UTF-8");
        		} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

                        tvQuestion.setText(word);
                        btnAnswer1.setText("1. " + mean0);
                        btnAnswer2.setText("2. " + mean1);
                        btnAnswer3.setText("3. " + mean2);
                        mResultWordView.setText(word);
                        // The background image named by back_img is fetched on a background
                        // thread; the quiz is shown without waiting for it.
                        new DownLoadImageTask(ivBackGround).execute(background);

                        String[] meanings = {mean0, mean1, mean2};
                        mResultMeaningView.setText(meanings[mCorrectAnswer]);

                        String[] sounds = {sound0, sound1, sound2};
                        mResultSoundView.setText(sounds[mCorrectAnswer]);

                        mQuestionArea.setVisibility(View.VISIBLE);

                        // 서버로부터 읽어왔을 경우 디비에 저장
                        JSONObject obj = new JSONObject();
                        try{
                            obj.put("word", word);
                            obj.put("mean0", mean0);
                            obj.put("mean1", mean1);
                            obj.put("mean2", mean2);
                            obj.put("sound0", sound0);
                            obj.put("sound1", sound1);
                            obj.put("sound2", sound2);
                            obj.put("answer", mCorrectAnswer);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        MoonDatabaseHelper.insertWord(LockScreenQuizActivity.this ,obj);

        		super.onSuccess(statusCode, headers, jsonObj);
        	}
    	});
    }

    /**
     * Downloads and decodes an image on the calling thread and returns null when the connection or
     * read throws an IOException.
     */
    public Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap;

        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            myBitmap = null;
        }

        return myBitmap;
    }

    // 백 버튼을 작동하지 않도록 정의.
    @Override
    public void onBackPressed() {
        // do nothing
    }


    /**
     * 전체화면으로 설정하는 메소드.
     */
    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    private void fullScreenMode() {
        // New flags are ORed onto the current ones, so flags already set stay set.
        View decorView = getWindow().getDecorView();
        int uiOption = getWindow().getDecorView().getSystemUiVisibility();

        // Navigation bar hiding needs API 14 and sticky immersive mode needs API 19, so each flag
        // is added only on versions that support it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiOption);

        // These flags let the window show above the lock screen, dismiss the keyguard and keep the
        // screen on while the quiz is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Loads a bitmap from a URL off the UI thread and hands it to the given ImageView when done.
     */
    private class DownLoadImageTask extends AsyncTask<String,Void,Bitmap>{
        ImageView imageView;

        public DownLoadImageTask(ImageView imageView){
            this.imageView = imageView;
        }

        /*
            doInBackground(Params... params)
                Override this method to perform a computation on a background thread.
         */
        protected Bitmap doInBackground(String...urls){
            // Only the first URL passed to execute is used.
            String urlOfImage = urls[0];
            Bitmap logo = null;
            try{
                InputStream is = new URL(urlOfImage).openStream();
                /*
                    decodeStream(InputStream is)
                        Decode an input stream into a bitmap.
                 */
                logo = BitmapFactory.decodeStream(is);
            }catch(Exception e){ // Catch the download exception
                e.printStackTrace();
            }
            return logo;
        }

        /*
            onPostExecute(Result result)
                Runs on the UI thread after doInBackground(Params...).
         */
        protected void onPostExecute(Bitmap result){
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Reads and writes a text file named word.txt at the root of external storage.
     */
    public class JSONFileManager {
        final String path = Environment.getExternalStorageDirectory().toString();
        static final String fileName = "word.txt";

        public void saveData(Context ctx, String mJsonResponse) {
            FileWriter file = null;
            try {
                // FileWriter replaces any existing file contents instead of appending.
                file = new FileWriter(path + "/" + fileName);
                file.write(mJsonResponse);
                file.flush();
                file.close();
            } catch (IOException e) {
                Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
            }
        }

        public String getData(Context ctx) {
            String s= null;
            try {
                File f = new File(path + "/" + fileName);
                FileInputStream is = new FileInputStream(f);
                // The buffer is sized by available(), and the bytes are turned into a String with
                // the platform's default charset.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                s = new String(buffer);
            } catch (IOException e) {
                Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
            }
            // Returns null when the file cannot be opened or read.
            return s;
        }
    }
}
