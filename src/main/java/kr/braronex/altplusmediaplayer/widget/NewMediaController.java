/*
 * Binds the controls of a given layout to a NewVideoView and a BookmarkList. Both must be set
 * through setMediaPlayer and setBookmarkList before any control is used, since the click handlers
 * and the handler call them directly. Two runnables on mHandler drive the display: mShowProgress
 * refreshes the seek bar, times and speed once a second while shown, and mFadeOut hides the root
 * when the timer started by show() runs out. The lock and full-UI flags are combined in
 * updateViews to decide which views appear, and most user actions call show() so the hide timer
 * restarts.
 */
package kr.braronex.altplusmediaplayer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Controls of NewVideoView over the layout it is handed. show() hides it again after
 * sDefaultTimeout. The play/pause button is selected while playing, and the repeat button's
 * image level is the A-B repeat state (0 none, 1 A, 2 B). The layout's prev/replay/next layer is
 * not used: the video list has its own.
 */
public class NewMediaController
{
	/**
	 * Told the new lock state after the views have already been switched.
	 */
	public interface OnLockListener
	{
		public void onLock( boolean isLock );
	}

	/**
	 * Called only on a change from hidden to shown, not when show() merely extends the timeout.
	 */
	public interface OnShownListener
	{
		public void onShown();
	}

	/**
	 * onHidden comes from hide(), onHiddenByTimeout when the timeout hides the controller.
	 */
	public interface OnHiddenListener
	{
		public void onHidden();

		public void onHiddenByTimeout();
	}

	/**
	 * Milliseconds of idle time before mFadeOut hides the controls; each show() call restarts the
	 * count.
	 */
	private static final int sDefaultTimeout = 3000;

	private View mRoot;
	private NewVideoView mPlayer;
	private BookmarkList mBookmarkList;

	private ImageButton mPauseButton;
	private ImageButton mBackwardButton;
	private ImageButton mForwardButton;
	private ImageButton mRepeatButton;
	private ImageButton mBookmarkButton;
	private ImageButton mLockButton;
	private ImageButton mUnlockButton;
	private ImageButton mSearchButton;
	private ImageButton mBackButton;
	private ImageButton mMenuButton;
	private SeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mEndTime;
	private TextView mSpeed;
	/**
	 * Views hidden together while locked; the back, menu, lock and unlock buttons are handled
	 * separately in updateViews.
	 */
	private View[] mLockViews;

	private boolean mShowing = false;
	/**
	 * True while the user holds the seek bar thumb; setProgress skips its update then, so the
	 * periodic refresh does not move the thumb out from under the finger.
	 */
	private boolean mDragging = false;
	private boolean mLocked = false;
	private boolean mFullUIMode = false;

	private OnLockListener mOnLockListener;
	private OnShownListener mOnShownListener;
	private OnHiddenListener mOnHiddenListener;

	/**
	 * Every control is looked up by id in controlLayout, so a layout lacking any of these ids
	 * fails with a NullPointerException when its listener is set.
	 */
	public NewMediaController( Context context, View controlLayout )
	{
		mRoot = controlLayout;

		mPauseButton = (ImageButton)mRoot.findViewById( R.id.mediacontroller_play_pause );
		mBackwardButton = (ImageButton)mRoot.findViewById( R.id.mediacontroller_backward );
		mForwardButton = (ImageButton)mRoot.findViewById( R.id.mediacontroller_forward );
		mRepeatButton = (ImageButton)mRoot.findViewById( R.id.mediacontroller_repeat );
		mBookmarkButton = (ImageButton)mRoot.findViewById( R.id.mediacontroller_bookmark );
		mLockButton = (ImageButton)mRoot.findViewById( R.id.mediacontroller_lock );
		mUnlockButton = (ImageButton)mRoot.findViewById( R.id.mediacontroller_unlock );
		mSearchButton = (ImageButton)mRoot.findViewById( R.id.mediacontroller_search );
		mBackButton = (ImageButton)mRoot.findViewById( R.id.backButton );
		mMenuButton = (ImageButton)mRoot.findViewById( R.id.btn_menu );
		mProgress = (SeekBar)mRoot.findViewById( R.id.mediacontroller_seekbar );
		mCurrentTime = (TextView)mRoot.findViewById( R.id.mediacontroller_time_current );
		mEndTime = (TextView)mRoot.findViewById( R.id.mediacontroller_time_total );
		mSpeed = (TextView)mRoot.findViewById( R.id.mediacontroller_speed );
		mRoot.findViewById( R.id.prev_replay_next_btn_layer ).setVisibility( View.GONE );

		mLockViews = new View[] { mPauseButton, mBackwardButton, mForwardButton, mRepeatButton, mBookmarkButton, mSearchButton,
				mProgress, mCurrentTime, mEndTime, mSpeed };

		mPauseButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// The selection is read back from the player after the toggle rather than
				// inverted, so the button matches the state the player actually reached.
				if ( mPlayer.isPlaying() )
					mPlayer.pause();
				else
					mPlayer.start();
				mPauseButton.setSelected( mPlayer.isPlaying() );
				show();
			}
		} );

		mBackwardButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// Steps back by the player's mSkipOffset, clamped at 0; e.g. at 4000 ms with an
				// offset of 10000 it seeks to 0.
				mPlayer.seekTo( Math.max( mPlayer.getCurrentPosition() - mPlayer.mSkipOffset, 0 ) );
				setProgress();
				show();
			}
		} );

		mForwardButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// Clamped at getDuration, so a skip near the end lands on the last position
				// instead of past it.
				mPlayer.seekTo( Math.min( mPlayer.getCurrentPosition() + mPlayer.mSkipOffset, mPlayer.getDuration() ) );
				setProgress();
				show();
			}
		} );

		mRepeatButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// nextRepeatState advances the player's A-B state, and its return value becomes
				// the image level.
				mRepeatButton.setImageLevel( mPlayer.nextRepeatState() );
				show();
			}
		} );

		// a click adds a bookmark at the current point, a long click shows or hides the list
		mBookmarkButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// This click does not call show(), so the hide timer keeps running.
				mBookmarkList.newcreateBookmark( mPlayer.getCurrentPosition() );
			}
		} );

		mBookmarkButton.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick( View v )
			{
				// Message 8 is the hide request, so 4 is a separate request handled by the list's
				// own handler.
				mBookmarkList.getBookmarkHandler().sendEmptyMessage( 4 );
				show();
				// Returning true consumes the long press, so the click listener does not also add
				// a bookmark.
				return true;
			}
		} );

		mLockButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				setLock( true );
			}
		} );

		mUnlockButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				setLock( false );
			}
		} );

		// The bar runs from 0 to 1000, so positions map to tenths of a percent of the duration;
		// setProgress scales the 0-100 buffer percentage by 10 to match.
		mProgress.setMax( 1000 );
		mProgress.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch( SeekBar bar )
			{
				show();
				mDragging = true;
				// The fade-out is cancelled for the length of the drag; onStopTrackingTouch calls
				// show(), which starts it again.
				mHandler.removeCallbacks( mFadeOut );
			}

			@Override
			public void onProgressChanged( SeekBar bar, int progress, boolean fromuser )
			{
				// Only user drags seek; the bar updates made by setProgress also fire this
				// callback and are ignored here.
				if ( !fromuser )
					return;

				// Widened to long before multiplying so a long duration times 1000 cannot overflow
				// an int; e.g. 7200000 ms at progress 250 seeks to 1800000.
				int newposition = (int)( (long)mPlayer.getDuration() * progress / 1000L );
				mPlayer.seekTo( newposition );
				mCurrentTime.setText( stringForTime( newposition ) );
			}

			@Override
			public void onStopTrackingTouch( SeekBar bar )
			{
				mDragging = false;
				setProgress();
				show();
			}
		} );

		// Applies the starting unlocked, non-full-UI visibility before the root is hidden.
		updateViews();
		mRoot.setVisibility( View.INVISIBLE );
	}

	void setMediaPlayer( NewVideoView player )
	{
		mPlayer = player;
	}

	void setBookmarkList( BookmarkList bookmarkList )
	{
		mBookmarkList = bookmarkList;
	}

	public void setOnLockListener( OnLockListener l )
	{
		mOnLockListener = l;
	}

	public void setOnShownListener( OnShownListener l )
	{
		mOnShownListener = l;
	}

	public void setOnHiddenListener( OnHiddenListener l )
	{
		mOnHiddenListener = l;
	}

	public void setMenuButtonOnClickListener( View.OnClickListener l )
	{
		mMenuButton.setOnClickListener( l );
	}

	public void setBackButtonOnClickListener( View.OnClickListener l )
	{
		mBackButton.setOnClickListener( l );
	}

	public void setOnSearchClickListener( View.OnClickListener l )
	{
		mSearchButton.setOnClickListener( l );
	}

	/**
	 * Shows the controller, or keeps it shown, for sDefaultTimeout more. The timeout is set before
	 * OnShownListener runs, so the listener may hide it again.
	 */
	public void show()
	{
		mHandler.removeCallbacks( mFadeOut );
		// Removing first keeps a single pending fade-out, so repeated calls extend the timeout
		// rather than stacking hides.
		mHandler.postDelayed( mFadeOut, sDefaultTimeout );

		if ( !mShowing )
		{
			mRoot.setVisibility( View.VISIBLE );
			mShowing = true;
			// The once-a-second refresh is started only on the hidden-to-shown change, so only one
			// refresh loop runs at a time.
			mHandler.post( mShowProgress );
			if ( mOnShownListener != null )
				mOnShownListener.onShown();
		}
	}

	public void hide()
	{
		// Both pending callbacks are removed so neither a late fade-out nor another refresh runs
		// after hiding.
		mHandler.removeCallbacks( mFadeOut );
		mHandler.removeCallbacks( mShowProgress );
		mRoot.setVisibility( View.INVISIBLE );
		mShowing = false;
		if ( mOnHiddenListener != null )
			mOnHiddenListener.onHidden();
	}

	boolean isShowing()
	{
		return mShowing;
	}

	/**
	 * The full UI, in landscape, adds the back and menu buttons.
	 */
	public void setFullUIMode( boolean fullUIMode )
	{
		mFullUIMode = fullUIMode;
		updateViews();
	}

	public boolean isFullUIMode()
	{
		return mFullUIMode;
	}

	public boolean isShowingBookmarkList()
	{
		// Reads the list's isShow field directly, so setBookmarkList must have been called first.
		return mBookmarkList.isShow;
	}

	public void hideBookmark()
	{
		// Message 8 is the same request that cases 1 and 16 of mHandler use to close the list.
		mBookmarkList.getBookmarkHandler().sendEmptyMessage( 8 );
	}

	public void clearRepeat()
	{
		mPlayer.cancelRepeat();
		// Level 0 is the no-repeat image.
		mRepeatButton.setImageLevel( 0 );
	}

	/**
	 * While locked only the unlock button is shown.
	 */
	private void setLock( boolean lock )
	{
		mLocked = lock;
		updateViews();
		// show() restarts the hide timer so the newly shown lock or unlock button stays on screen.
		show();
		if ( mOnLockListener != null )
			mOnLockListener.onLock( lock );
	}

	private void updateViews()
	{
		for ( View v : mLockViews )
			v.setVisibility( mLocked ? View.INVISIBLE : View.VISIBLE );

		// Back and menu use GONE rather than INVISIBLE so they give up their layout space; they
		// appear only when unlocked and in full UI.
		int fullUIVisibility = !mLocked && mFullUIMode ? View.VISIBLE : View.GONE;
		mBackButton.setVisibility( fullUIVisibility );
		mMenuButton.setVisibility( fullUIVisibility );

		mLockButton.setVisibility( mLocked ? View.GONE : View.VISIBLE );
		mUnlockButton.setVisibility( mLocked ? View.VISIBLE : View.GONE );
	}

	private void setProgress()
	{
		// Skipped during a drag so the thumb follows the finger, and before any player is set.
		if ( mPlayer == null || mDragging )
			return;

		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		// A zero duration leaves the bar where it was and avoids dividing by zero.
		if ( duration > 0 )
			mProgress.setProgress( (int)( 1000L * position / duration ) );
		mProgress.setSecondaryProgress( mPlayer.getBufferPercentage() * 10 );

		mEndTime.setText( stringForTime( duration ) );
		mCurrentTime.setText( stringForTime( position ) );
		// Each 200 units of mSpeed add 1x; e.g. mSpeed 100 shows "1.5x", 0 shows "1.0x" and -100
		// shows "0.5x".
		mSpeed.setText( String.format( Locale.US, "%.1fx", 1 + mPlayer.mSpeed / 200f ) );
		mPauseButton.setSelected( mPlayer.isPlaying() );
	}

	private static String stringForTime( int timeMs )
	{
		// Negative times show as zero; e.g. 3725000 ms gives "1:02:05" and 65000 ms gives "01:05",
		// because the hours field appears only when nonzero.
		int totalSeconds = Math.max( timeMs, 0 ) / 1000;
		int seconds = totalSeconds % 60;
		int minutes = ( totalSeconds / 60 ) % 60;
		int hours = totalSeconds / 3600;

		if ( hours > 0 )
			return String.format( Locale.US, "%d:%02d:%02d", hours, minutes, seconds );
		return String.format( Locale.US, "%02d:%02d", minutes, seconds );
	}

	private Runnable mShowProgress = new Runnable() {
		@Override
		public void run()
		{
			setProgress();
			// Reposts itself each second only while shown; hide() and mFadeOut also remove any
			// pending run.
			if ( mShowing )
				mHandler.postDelayed( this, 1000 );
		}
	};

	private Runnable mFadeOut = new Runnable() {
		@Override
		public void run()
		{
			// Mirrors hide() but leaves mFadeOut alone, since this is the fade-out running.
			mHandler.removeCallbacks( mShowProgress );
			mRoot.setVisibility( View.INVISIBLE );
			mShowing = false;
			if ( mOnHiddenListener != null )
				mOnHiddenListener.onHiddenByTimeout();
		}
	};

	/**
	 * The BookmarkList's requests: 1 closes the list and the controller, 6 seeks to arg1, 10
	 * pauses, 12 plays and 16 hides the list.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			// The Handler is bound to the looper of the thread that constructs this controller, so
			// these messages and both runnables run on that thread.
			switch ( msg.what )
			{
			case 1:
				// Going through hide() here reports onHidden to the listener as well as closing
				// the list.
				hideBookmark();
				hide();
				break;
			case 6:
				mPlayer.seekTo( msg.arg1 );
				break;
			case 10:
				mPlayer.pause();
				break;
			case 12:
				mPlayer.start();
				break;
			case 16:
				hideBookmark();
				break;
			}
		}
	};
}
