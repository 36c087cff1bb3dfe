package kr.braronex.altplusmediaplayer.player;

/**
 * What the player views report to their listeners. The state passed to onStateChanged is one of
 * the STATE_ values below.
 */
public interface IMediaPlayer
{
	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;

	public interface OnCompletionListener
	{
		public void onCompletion( IMediaPlayer mp );
	}

	public interface OnStateChangedListener
	{
		public void onStateChanged( IMediaPlayer mp, int state );
	}
}
