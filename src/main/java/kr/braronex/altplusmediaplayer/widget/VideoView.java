/*
 * Holds at most one MediaPlayer at a time and keeps the caller's intent outside it, so the intent
 * survives a release and reopen. setVideoURI saves the old video's bookmark, releases the player
 * and calls openVideo, which prepares asynchronously. mTargetPlaying records whether play was
 * asked for and mSeekWhenPrepared records a point asked for too early. onPrepared then seeks to
 * that point, or to the stored bookmark, and starts playback if asked. The state lives in mState;
 * setState keeps the buffering indicator and the listener in step with it. Subclasses override
 * toggleMediaControlsVisiblity, hideMediaController and onPlayerError to plug in their own
 * controller and error handling.
 */
package kr.braronex.altplusmediaplayer.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

import kr.braronex.altplusmediaplayer.player.IMediaPlayer;

/**
 * Plays a video or audio uri with Android's MediaPlayer on a SurfaceView, driven by the older
 * MediaController. Every state change goes to the OnStateChangedListener. The player is opened
 * without waiting for the surface, so audio set to keep in background goes on playing when the
 * surface is destroyed; otherwise the player is released then and reopened at the same point
 * when the surface comes back.
 */
public class VideoView extends SurfaceView implements IMediaPlayer, android.widget.MediaController.MediaPlayerControl
{
	private static final String TAG = VideoView.class.getSimpleName();

	Context mContext;
	Uri mUri;
	MediaPlayer mMediaPlayer;
	SurfaceHolder mSurfaceHolder;
	/**
	 * Written through setState so the listener hears of each change; release writes it directly
	 * and reports nothing.
	 */
	int mState = STATE_IDLE;
	/**
	 * True when play has been asked for while the player is not ready, or is still wanted across a
	 * reopen; onPrepared starts playback only if this is set.
	 */
	boolean mTargetPlaying = false;
	/**
	 * A pending seek in milliseconds; 0 means none, so a request to seek to exactly 0 cannot be
	 * told apart from no request.
	 */
	int mSeekWhenPrepared = 0;
	int mVideoWidth = 0;
	int mVideoHeight = 0;
	int mBufferPercentage = 0;
	/**
	 * The speed setting from start(int); 0 leaves the player's rate untouched.
	 */
	int mSpeed = 0;
	boolean mIsContinuePlay = false;
	boolean mContinuePointZero = false;
	boolean mKeepInBackground = false;

	MediaController mMediaController;
	/**
	 * Must be set before a non-null uri is passed to setVideoURI, which calls into it without a
	 * null check.
	 */
	BookmarkList mBookmarkList;
	View mBufferingIndicator;

	IMediaPlayer.OnStateChangedListener mOnStateChangedListener;
	IMediaPlayer.OnCompletionListener mOnCompletionListener;

	public VideoView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		mContext = context;
		getHolder().addCallback( mSHCallback );
	}

	public void setMediaController( MediaController controller )
	{
		mMediaController = controller;
		mMediaController.setMediaPlayer( this );
		// The parent view is the anchor when there is one; otherwise the view itself is used.
		mMediaController.setAnchorView( getParent() instanceof View ? (View)getParent() : this );
		// The controller stays disabled until onPrepared enables it.
		mMediaController.setEnabled( isInPlaybackState() );
	}

	public void setBookmarkList( BookmarkList bookmarkList )
	{
		mBookmarkList = bookmarkList;
	}

	/**
	 * The list sends its requests (seek, play, pause, close) to the controller's handler.
	 */
	public void linkMediaControllerToBookmarkList( MediaController controller, BookmarkList bookmarkList )
	{
		controller.mBookmarkList = bookmarkList;
		bookmarkList.setMediaControllerHandler( controller.mHandler );
	}

	public void setMediaBufferingIndicator( View bufferingIndicator )
	{
		mBufferingIndicator = bufferingIndicator;
	}

	/**
	 * When on, each video starts from the point where it was last left.
	 */
	public void setIsContinuePlay( boolean isContinuePlay )
	{
		mIsContinuePlay = isContinuePlay;
	}

	public void setKeepInBackground( boolean keepInBackground )
	{
		mKeepInBackground = keepInBackground;
	}

	public void setOnStateChangedListener( IMediaPlayer.OnStateChangedListener l )
	{
		mOnStateChangedListener = l;
	}

	public void setOnCompletionListener( IMediaPlayer.OnCompletionListener l )
	{
		mOnCompletionListener = l;
	}

	public void setVideoPath( String path )
	{
		setVideoURI( Uri.parse( path ) );
	}

	/**
	 * A null uri only stops what was playing and reports STATE_IDLE.
	 */
	public void setVideoURI( Uri uri )
	{
		// The bookmark is saved before release, since saveBookmark needs a player in a playback
		// state to read the position.
		saveBookmark();
		release( false );
		mUri = uri;
		// A new video drops any seek left pending for the previous one, along with the zero-resume
		// flag.
		mSeekWhenPrepared = 0;
		mContinuePointZero = false;
		if ( uri == null )
		{
			setState( STATE_IDLE );
			return;
		}

		mBookmarkList.setBookmarkPath( uri.toString() );
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * speed is the setting value: the playback rate is 1 + speed / 200, e.g. 80 gives 1.4 and -100
	 * gives 0.5. It stays for later start() calls.
	 */
	public void start( int speed )
	{
		mSpeed = speed;
		start();
	}

	@Override
	public void start()
	{
		// Before preparation only mTargetPlaying is set, and onPrepared calls this method again
		// once the player is ready.
		if ( isInPlaybackState() )
		{
			mMediaPlayer.start();
			if ( mSpeed != 0 )
				mMediaPlayer.setPlaybackParams( new PlaybackParams().setSpeed( 1 + mSpeed / 200f ) );
			setState( STATE_PLAYING );
		}
		mTargetPlaying = true;
	}

	@Override
	public void pause()
	{
		// pause is reported and bookmarked only when the player was actually playing; either way
		// the wish to play is cleared.
		if ( isInPlaybackState() && mMediaPlayer.isPlaying() )
		{
			mMediaPlayer.pause();
			setState( STATE_PAUSED );
			saveBookmark();
		}
		mTargetPlaying = false;
	}

	public void stopPlayback()
	{
		saveBookmark();
		// Unlike setVideoURI, this passes true so the wish to play is cleared as well.
		release( true );
		mUri = null;
		setState( STATE_IDLE );
	}

	@Override
	public boolean isPlaying()
	{
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	@Override
	public int getDuration()
	{
		// -1 and 0 stand in for duration and position until the player is prepared.
		return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition()
	{
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Before the player is prepared the point is kept and sought once it is.
	 */
	@Override
	public void seekTo( int msec )
	{
		if ( isInPlaybackState() )
		{
			mMediaPlayer.seekTo( msec );
			// The pending point is dropped so that a later reopen does not jump back to it.
			mSeekWhenPrepared = 0;
		} else
		{
			mSeekWhenPrepared = msec;
		}
	}

	@Override
	public int getBufferPercentage()
	{
		return mMediaPlayer != null ? mBufferPercentage : 0;
	}

	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canSeekForward()
	{
		return true;
	}

	@Override
	public int getAudioSessionId()
	{
		return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
	}

	boolean isInPlaybackState()
	{
		// True in any state other than error, idle or preparing, and only while a player exists.
		return mMediaPlayer != null && mState != STATE_ERROR && mState != STATE_IDLE && mState != STATE_PREPARING;
	}

	void setState( int state )
	{
		mState = state;
		if ( mBufferingIndicator != null )
			mBufferingIndicator.setVisibility( state == STATE_PREPARING ? View.VISIBLE : View.GONE );
		if ( mOnStateChangedListener != null )
			mOnStateChangedListener.onStateChanged( this, state );
	}

	/**
	 * Keeps the current point as the video's resume point, unless setContinuePointZero has
	 * already set it to 0.
	 */
	void saveBookmark()
	{
		// Needs a prepared player, so calls made after release or during preparation save nothing.
		if ( mUri != null && isInPlaybackState() && !mContinuePointZero )
			mBookmarkList.setBookmarkInfo( mUri, getCurrentPosition(), getDuration() );
	}

	void toggleMediaControlsVisiblity()
	{
		if ( mMediaController == null || !isInPlaybackState() )
			return;

		if ( mMediaController.isShowing() )
			mMediaController.hide();
		else
			mMediaController.show();
	}

	void hideMediaController()
	{
		if ( mMediaController != null )
			mMediaController.hide();
	}

	void onPlayerError( int what, int extra )
	{
	}

	private void openVideo()
	{
		try
		{
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener( mPreparedListener );
			mMediaPlayer.setOnVideoSizeChangedListener( mSizeChangedListener );
			mMediaPlayer.setOnCompletionListener( mCompletionListener );
			mMediaPlayer.setOnErrorListener( mErrorListener );
			mMediaPlayer.setOnInfoListener( mInfoListener );
			mMediaPlayer.setOnBufferingUpdateListener( mBufferingUpdateListener );
			mBufferPercentage = 0;
			mMediaPlayer.setDataSource( mContext, mUri );
			// The player is opened even when no surface exists yet; surfaceCreated attaches the
			// display later.
			if ( mSurfaceHolder != null )
				mMediaPlayer.setDisplay( mSurfaceHolder );
			mMediaPlayer.setScreenOnWhilePlaying( true );
			mMediaPlayer.prepareAsync();
			setState( STATE_PREPARING );
		} catch ( IOException ex )
		{
			Log.w( TAG, "Unable to open content: " + mUri, ex );
			// An open failure goes through the same path as a player error, which ends in
			// STATE_ERROR and onPlayerError.
			mErrorListener.onError( mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
		} catch ( IllegalArgumentException ex )
		{
			Log.w( TAG, "Unable to open content: " + mUri, ex );
			mErrorListener.onError( mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
		}
	}

	/**
	 * Leaves mUri as it is; the state becomes idle without a report.
	 */
	private void release( boolean cleartargetstate )
	{
		if ( mMediaPlayer != null )
		{
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// The state is written directly, so no listener hears of this idle state; callers that
		// need it reported call setState themselves.
		mState = STATE_IDLE;
		if ( mBufferingIndicator != null )
			mBufferingIndicator.setVisibility( View.GONE );
		if ( cleartargetstate )
			mTargetPlaying = false;
	}

	/**
	 * Releases the player but keeps the uri, the point and whether it should play, for
	 * openVideo when the surface comes back.
	 */
	private void suspendPlayback()
	{
		if ( isInPlaybackState() )
		{
			saveBookmark();
			// Read straight from the player, so the reopened player resumes at this point.
			mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
		}
		release( false );
	}

	/**
	 * A view attached again (the video list coming back from the dictionary) reopens the player
	 * that onDetachedFromWindow released, at the same point.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if ( mMediaPlayer == null && mUri != null )
			openVideo();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		suspendPlayback();
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev )
	{
		if ( ev.getAction() == MotionEvent.ACTION_DOWN )
			toggleMediaControlsVisiblity();
		// Returning false means the rest of the gesture is not delivered here, so only ACTION_DOWN
		// toggles the controls.
		return false;
	}

	/**
	 * Fits the video inside the given area, keeping its aspect ratio.
	 */
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		int width = getDefaultSize( mVideoWidth, widthMeasureSpec );
		int height = getDefaultSize( mVideoHeight, heightMeasureSpec );
		if ( mVideoWidth > 0 && mVideoHeight > 0 )
		{
			// Cross-multiplying compares aspect ratios without division. For a 1920x1080 video in
			// a 1080x1920 area, 1920*1920 > 1080*1080, so the height becomes 1080*1080/1920 = 607.
			if ( mVideoWidth * height > width * mVideoHeight )
				height = width * mVideoHeight / mVideoWidth;
			else if ( mVideoWidth * height < width * mVideoHeight )
				width = height * mVideoWidth / mVideoHeight;
		}
		setMeasuredDimension( width, height );
	}

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared( MediaPlayer mp )
		{
			// The state is set first because seekTo and start both require isInPlaybackState to be
			// true.
			setState( STATE_PREPARED );
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			requestLayout();
			if ( mMediaController != null )
				mMediaController.setEnabled( true );

			int seekToPosition = mSeekWhenPrepared;
			// An explicit pending point takes priority; otherwise, with continue play on, the
			// stored bookmark is used. For example, a bookmark of 42000 seeks to 42 seconds.
			if ( seekToPosition == 0 && mIsContinuePlay )
				seekToPosition = mBookmarkList.getBookmarkInfo( mUri );
			if ( seekToPosition != 0 )
				seekTo( seekToPosition );

			if ( mTargetPlaying )
				start();
		}
	};

	private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged( MediaPlayer mp, int width, int height )
		{
			mVideoWidth = width;
			mVideoHeight = height;
			if ( mVideoWidth != 0 && mVideoHeight != 0 )
			{
				// The surface buffer is fixed to the video's own size; a size of 0 leaves it
				// unchanged.
				getHolder().setFixedSize( mVideoWidth, mVideoHeight );
				requestLayout();
			}
		}
	};

	/**
	 * STATE_PLAYBACK_COMPLETED is reported before the OnCompletionListener runs.
	 */
	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion( MediaPlayer mp )
		{
			// Cleared first so that a reopen after completion, such as from a new surface, does
			// not start playing again.
			mTargetPlaying = false;
			setState( STATE_PLAYBACK_COMPLETED );
			// Runs after the state change because STATE_PLAYBACK_COMPLETED still counts as a
			// playback state, so the final position is saved.
			saveBookmark();
			hideMediaController();
			if ( mOnCompletionListener != null )
				mOnCompletionListener.onCompletion( VideoView.this );
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError( MediaPlayer mp, int what, int extra )
		{
			Log.d( TAG, "Error: " + what + "," + extra );
			mTargetPlaying = false;
			setState( STATE_ERROR );
			hideMediaController();
			onPlayerError( what, extra );
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	};

	private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo( MediaPlayer mp, int what, int extra )
		{
			if ( mBufferingIndicator != null )
			{
				if ( what == MediaPlayer.MEDIA_INFO_BUFFERING_START )
					mBufferingIndicator.setVisibility( View.VISIBLE );
				else if ( what == MediaPlayer.MEDIA_INFO_BUFFERING_END )
					mBufferingIndicator.setVisibility( View.GONE );
			}
			return true;
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate( MediaPlayer mp, int percent )
		{
			mBufferPercentage = percent;
		}
	};

	private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated( SurfaceHolder holder )
		{
			mSurfaceHolder = holder;
			// An existing player, either kept in the background or opened before the surface
			// existed, only gets the new display; otherwise the suspended video is reopened.
			if ( mMediaPlayer != null )
				mMediaPlayer.setDisplay( holder );
			else if ( mUri != null )
				openVideo();
		}

		@Override
		public void surfaceChanged( SurfaceHolder holder, int format, int w, int h )
		{
		}

		@Override
		public void surfaceDestroyed( SurfaceHolder holder )
		{
			mSurfaceHolder = null;
			// With keep-in-background on, only the display is detached, so audio continues;
			// otherwise the player is released and its point is kept.
			if ( mKeepInBackground && mMediaPlayer != null )
				mMediaPlayer.setDisplay( null );
			else
				suspendPlayback();
		}
	};
}
