package kr.braronex.altplusmediaplayer.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * VideoView driven by NewMediaController, with skip offset, A-B repeat and an error logger.
 */
public class NewVideoView extends VideoView
{
	public interface ErrorLogger
	{
		public void onError( int frameworkError, int implError );
	}

	/**
	 * onState gets 0 when the repeat is cancelled, 1 when A is picked and 2 when B is picked and
	 * the repeat starts; onRepeat(true) comes each time playback jumps from B back to A.
	 */
	public interface OnViewMediaRepeatListener
	{
		public void onState( int nState );

		public void onRepeat( boolean NowRepeat );
	}

	private NewMediaController mNewMediaController;
	private ErrorLogger mErrorLogger;
	private OnViewMediaRepeatListener mOnViewMediaRepeatListener;

	int mSkipOffset = 5000;

	private int mRepeatState = 0;
	private int mRepeatA = 0;
	private int mRepeatB = 0;

	public NewVideoView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public void setErrorLogger( ErrorLogger errorLogger )
	{
		mErrorLogger = errorLogger;
	}

	public void setMediaController( NewMediaController controller )
	{
		mNewMediaController = controller;
		mNewMediaController.setMediaPlayer( this );
	}

	public void linkMediaControllerToBookmarkList( NewMediaController controller, BookmarkList bookmarkList )
	{
		controller.setBookmarkList( bookmarkList );
		bookmarkList.setMediaControllerHandler( controller.mHandler );
	}

	/**
	 * How far, in milliseconds, the controller's backward and forward buttons jump.
	 */
	public void setSkipOffset( int skipOffset )
	{
		mSkipOffset = skipOffset;
	}

	public void setOnViewMediaRepeatListener( OnViewMediaRepeatListener l )
	{
		mOnViewMediaRepeatListener = l;
	}

	/**
	 * Sets the resume point of the current video to 0 and keeps it there until another uri is set.
	 */
	public void setContinuePointZero()
	{
		if ( mUri != null )
			mBookmarkList.setBookmarkInfo( mUri, 0, getDuration() );
		mContinuePointZero = true;
	}

	/**
	 * Only layout 1, the video scaled into the view keeping its aspect ratio, is used; the view is
	 * measured again for its new area.
	 */
	public void setVideoLayout( int layout )
	{
		requestLayout();
	}

	/**
	 * Moves the A-B repeat on, from none to A, A to B, and B back to none, and returns the new
	 * state. A B at or before A cancels the repeat.
	 */
	int nextRepeatState()
	{
		switch ( mRepeatState )
		{
		case 0:
			mRepeatA = getCurrentPosition();
			mRepeatState = 1;
			break;
		case 1:
			mRepeatB = getCurrentPosition();
			mRepeatState = mRepeatB > mRepeatA ? 2 : 0;
			break;
		default:
			mRepeatState = 0;
			break;
		}

		removeCallbacks( mRepeatChecker );
		if ( mRepeatState == 2 )
			post( mRepeatChecker );

		if ( mOnViewMediaRepeatListener != null )
			mOnViewMediaRepeatListener.onState( mRepeatState );

		return mRepeatState;
	}

	void cancelRepeat()
	{
		if ( mRepeatState != 0 )
		{
			mRepeatState = 2;
			nextRepeatState();
		}
	}

	private Runnable mRepeatChecker = new Runnable() {
		@Override
		public void run()
		{
			if ( getCurrentPosition() >= mRepeatB )
			{
				seekTo( mRepeatA );
				if ( mOnViewMediaRepeatListener != null )
					mOnViewMediaRepeatListener.onRepeat( true );
			}
			postDelayed( this, 100 );
		}
	};

	@Override
	void toggleMediaControlsVisiblity()
	{
		if ( mNewMediaController == null )
			return;

		if ( mNewMediaController.isShowing() )
			mNewMediaController.hide();
		else
			mNewMediaController.show();
	}

	@Override
	void hideMediaController()
	{
		if ( mNewMediaController != null )
			mNewMediaController.hide();
	}

	@Override
	void onPlayerError( int what, int extra )
	{
		if ( mErrorLogger != null )
			mErrorLogger.onError( what, extra );
	}
}
