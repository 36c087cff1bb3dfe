package kr.braronex.altplusmediaplayer.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The resume point of each video, kept in SharedPreferences under the video's uri.
 */
public class Bookmarker
{
	private static final String PREF_NAME = "bookmark";

	// a point this close to the end counts as played through, so the video starts over
	private static final int END_MARGIN = 1000;

	private SharedPreferences mPref;

	public Bookmarker( Context context )
	{
		mPref = context.getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
	}

	public void setBookmark( Uri uri, int bookmark, int duration )
	{
		if ( bookmark > duration - END_MARGIN )
			bookmark = 0;

		mPref.edit().putInt( uri.toString(), bookmark ).apply();
	}

	/**
	 * 0 when the video has no resume point.
	 */
	public Integer getBookmark( Uri uri )
	{
		return mPref.getInt( uri.toString(), 0 );
	}
}
