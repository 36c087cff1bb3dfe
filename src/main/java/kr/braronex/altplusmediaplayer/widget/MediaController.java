package kr.braronex.altplusmediaplayer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Android's media controller for VideoView, which also takes the requests of a linked
 * BookmarkList on mHandler.
 */
public class MediaController extends android.widget.MediaController
{
	private MediaPlayerControl mPlayer;

	BookmarkList mBookmarkList;

	public MediaController( Context context )
	{
		super( context );
	}

	@Override
	public void setMediaPlayer( MediaPlayerControl player )
	{
		super.setMediaPlayer( player );
		mPlayer = player;
	}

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
			switch ( msg.what )
			{
			case 1:
				mBookmarkList.getBookmarkHandler().sendEmptyMessage( 8 );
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
				mBookmarkList.getBookmarkHandler().sendEmptyMessage( 8 );
				break;
			}
		}
	};
}
