/*
 * Landscape player for the URI that PlayerUtil.play sends with ACTION_VIEW, with time accounting
 * for a study log. onCreate validates the path, connects a VideoView to its MediaController and
 * BookmarkList, and starts playback using the stored speed and continue-play preferences. A state
 * listener and a completion listener add the time actually spent playing to playTime. When the
 * lifetime-education preference is on, onDestroy posts that total together with the lecture ids
 * extra. Audio keeps playing in the background with a notification while the activity is paused,
 * whereas video is paused.
 */
package kr.braronex.app.no1hsk.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kr.braronex.altplusmediaplayer.player.IMediaPlayer;
import kr.braronex.altplusmediaplayer.widget.BookmarkList;
import kr.braronex.altplusmediaplayer.widget.MediaController;
import kr.braronex.altplusmediaplayer.widget.VideoView;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.UserInformation;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.KPsUtils;
import kr.braronex.app.no1hsk.libs.MLOG;
import kr.braronex.app.no1hsk.libs.MyAsyncHttpClient;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends Activity {
    private final String TAG = getClass().getName();
    private Boolean bRhythm_class = false;

    private MediaController      mMediaController;
    private String               mVideoPath;
    private VideoView            mVideoView;
    private BookmarkList         mBookmark;

    /**
     * These values are matched against the state ints the player reports to mStateChangedListener,
     * and only playing, paused and completed trigger any work.
     */
    private final static int STATE_ERROR = -1;
    private final static int STATE_IDLE = 0;
    private final static int STATE_PREPARING = 1;
    private final static int STATE_PREPARED = 2;
    private final static int STATE_PLAYING = 3;
    private final static int STATE_PAUSED = 4;
    private final static int STATE_PLAYBACK_COMPLETED = 5;
    private final static int STATE_SUSPEND = 6;
    private final static int STATE_RESUME = 7;
    private final static int STATE_SUSPEND_UNSUPPORTED = 8;

    private View mBufferingIndicator;

    private Intent intent;
    private NotificationManager manager;
    /**
     * A fixed id means posting again replaces the earlier notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1102;

    private TextView mAudioOnly; // 음원파일 재생 시 보여줌.
    private String today;
    /**
     * Wall-clock millis when the current playing stretch began, or 0 when none is open; playTime
     * holds the summed millis of the closed stretches.
     */
    private long startTime;
    private long playTime;
    private Boolean bAudio = false; // 음원 파일인지 여부.

    KPsSharedPreferences pref = new KPsSharedPreferences(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        intent = getIntent();
        String intentAction = intent.getAction();
        // Only ACTION_VIEW intents supply a path; any other action leaves mVideoPath null, and the
        // empty-path branch below closes the screen.
        if (!TextUtils.isEmpty(intentAction) && intentAction.equals(Intent.ACTION_VIEW)) {
            mVideoPath = intent.getDataString();
            if (mVideoPath != null && mVideoPath.endsWith("mp3"))
                bAudio = true;
        }
        
        //사용자가 데이터 사용량 체크를 해달라 한경우 피드백 
        if(KPsUtils.getConnectivityStatus(this) == 1  
        		&& mVideoPath != null
        		&& mVideoPath.startsWith("http")
        		&& !mVideoPath.startsWith("http://localhost")
        		&& !pref.get("isUseData", true)){
            // Reached when getConnectivityStatus returns 1, the path is remote http rather than
            // the local DRM server, and the isUseData preference is off; the screen closes before
            // any playback.
            Toast.makeText(getApplicationContext(), getString(R.string.msg_check_data_usage), Toast.LENGTH_SHORT).show();
            // Finishing here still leads to onDestroy, where a playTime of 0 keeps the log from
            // being sent.
            finish();
        }
        else if(TextUtils.isEmpty(mVideoPath)){
            Toast.makeText(getApplicationContext(), getString(R.string.msg_unusual_path), Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
        	mBufferingIndicator = findViewById(R.id.buffering_indicator);

            mMediaController = new MediaController(this);
            mBookmark = (BookmarkList) findViewById(R.id.bookmark_list);
            mVideoView = (VideoView) findViewById(R.id.video_view);
            mVideoView.setMediaController(mMediaController);
            mVideoView.setBookmarkList(mBookmark);
            mVideoView.linkMediaControllerToBookmarkList(mMediaController, mBookmark);
            mVideoView.setMediaBufferingIndicator(mBufferingIndicator);
            mVideoView.setVideoPath(mVideoPath);
            mVideoView.requestFocus();
            
            // When these preferences were never stored, isVodContinue defaults to true and
            // vodSpeed to 0.
            mVideoView.setIsContinuePlay(pref.get("isVodContinue", true));

            mVideoView.setOnStateChangedListener(mStateChangedListener);
            mVideoView.setOnCompletionListener(mCompletionListener);
            
            mVideoView.start(pref.get("vodSpeed", 0));
            
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            // The start date is formatted as yyyyMMdd and later sent as begin_localtime, so a
            // session that crosses midnight is logged under the day it started.
            today = dataFormat.format(calendar.getTime());

            mAudioOnly = (TextView)findViewById(R.id.player_audio_msg);
            if(bAudio){
            	mAudioOnly.setVisibility(View.VISIBLE);
            	// Background playback is kept only for audio, which matches onPause: it pauses
            	// video but leaves audio running.
            	mVideoView.setKeepInBackground(true);
            } else {
            	mAudioOnly.setVisibility(View.GONE);
            	mVideoView.setKeepInBackground(false);
            }
        }
    }
    
    IMediaPlayer.OnCompletionListener mCompletionListener =
            new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    MLOG.d(TAG, "-------STATE_COMPLETE");
                    // Completion closes the open stretch, hides the notification and pauses the
                    // view.
                    savePlayTime();
                    setNotificationBar(false);
                    if(mVideoView != null)
                        mVideoView.pause();
                }
            };

    IMediaPlayer.OnStateChangedListener mStateChangedListener = 
		new IMediaPlayer.OnStateChangedListener() {

			@Override
			public void onStateChanged(IMediaPlayer iMediaPlayer, int state) {
				
				switch (state) {
					case STATE_PLAYING:
						MLOG.d(TAG, "-------STATE_PLAY");
						// Only the first PLAYING report after a stretch is closed sets startTime,
						// so repeated PLAYING reports do not move the start forward.
						if(startTime == 0){
							startTime = System.currentTimeMillis();
							MLOG.d(TAG, "-------startTime : " + startTime);
						}
						break;
						
					case STATE_PAUSED:
					case STATE_PLAYBACK_COMPLETED:
						MLOG.d(TAG, "-------STATE_PAUSED");
						// Completion reaches savePlayTime both here and through
						// mCompletionListener, and the zeroed startTime keeps the second call from
						// counting twice.
						savePlayTime();
						break;
								
					default:
						break;	
				}
			}
		};
	
	/**
	 * Adds the open stretch to playTime. For example, playing at 10,000 ms and pausing at 25,000
	 * gives 15,000; resuming at 30,000 and completing at 40,000 brings the total to 25,000.
	 */
	private void savePlayTime(){
        if(startTime > 0){
        	playTime += System.currentTimeMillis() - startTime;
        	startTime = 0;
            MLOG.d(TAG, "-------playTime : " + playTime);
        }
	}

    @Override
    public void onResume() {
        super.onResume();

        // Coming back to the screen removes the background-audio notification.
        setNotificationBar(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Video is paused on leaving; audio that is still playing keeps going and shows a
        // notification, unless the activity is finishing.
        if(!bAudio && mVideoView != null && mVideoView.isPlaying())
        	mVideoView.pause();
        else if(mVideoView != null && mVideoView.isPlaying() && !isFinishing()){
            setNotificationBar(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 수강이력 저장
        if(pref.getIsLifeTime() && !TextUtils.isEmpty(intent.getStringExtra("extra_extra_data")) && playTime >= 1000L){
            try{
                // Millis are truncated to whole seconds, so 25,999 becomes 25.
                playTime = playTime/1000;
                JSONObject jsonParams = new JSONObject();
                JSONArray arrObjects = new JSONArray();
                JSONObject misc = new JSONObject();

                misc.put("played_time", playTime);
                misc.put("begin_localtime", today);
                misc.put("extra_data", intent.getStringExtra("extra_extra_data"));
                arrObjects.put(misc);

                // The body is one object holding user_id and an objects array with this single
                // session record.
                jsonParams.put("user_id", UserInformation.getUserID());
                jsonParams.put("objects", arrObjects);

                StringEntity strRawEntity = new StringEntity(jsonParams.toString());

                strRawEntity.setContentType(new BasicHeader("Content-Type", "application/json"));

                new MyAsyncHttpClient().post(getApplicationContext(), "http://lecture-log.example/app/i_log2.php", strRawEntity, "application/json", new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						
						super.onSuccess(statusCode, headers, response);
						
						try {
							// A result other than success, or a response missing the expected
							// keys, falls through to saveTimeToDB just as the failure callbacks
							// do.
							if(response.getString("result").equals("success")){
								MLOG.d("JSONObject", response.toString());
								
	                            // The toast shows the seconds sent next to the count and time the
	                            // server reports as saved.
	                            Toast.makeText(getApplicationContext(), "평생교육 재생시간 서버 전송 성공!\n보냄: 1건, " + KPsUtils.formatTime(playTime) + "\n" + "받음: " + response.getInt("save_count") + "건, " + KPsUtils.formatTime(response.getLong("save_time")), Toast.LENGTH_LONG).show();
	                            
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						saveTimeToDB();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						
						super.onFailure(statusCode, headers, throwable, errorResponse);
						
						saveTimeToDB();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						
						super.onFailure(statusCode, headers, responseString, throwable);

						saveTimeToDB();
					}
					
					public void saveTimeToDB(){
					}
				});
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back pauses the view before the default handling closes the screen.
        	mVideoView.pause();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * false cancels the notification, and true posts one whose tap reopens this activity.
     */
    public void setNotificationBar(boolean bActive) {

        if(!bActive){
            manager.cancel(NOTIFICATION_ID);
        } else {
            Intent intent = new Intent(getApplicationContext(),VideoPlayerActivity.class);
            // SINGLE_TOP reuses the instance already on top instead of stacking a second player.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using the current time as the request code gives each posted notification its own
            // PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(),(int)System.currentTimeMillis(),intent,0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_launcher);

            builder.setTicker("MP3음원 파일이 재생 중 입니다");
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            builder.setContentTitle("온라인 강의");
            builder.setContentText("MP3음원 파일이 재생 중 입니다");
            builder.setContentIntent(pIntent);

            Notification notification = builder.build();
            // AUTO_CANCEL clears the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            manager.notify(NOTIFICATION_ID,notification);
        }
    }
}//class
