package kr.braronex.altplusmediaplayer.widget;

import java.util.Locale;

/**
 * One subtitle or bookmark entry: its time in milliseconds and its text. userAdded marks the
 * bookmarks the user made in the player.
 */
public class ClaSubtitleData
{
	private long m_nTime;
	private String m_strText;
	private boolean m_bUserAdded;

	public ClaSubtitleData( long time, String text )
	{
		this( time, text, false );
	}

	public ClaSubtitleData( long time, String text, boolean userAdded )
	{
		m_nTime = time;
		m_strText = text;
		m_bUserAdded = userAdded;
	}

	public long getTime()
	{
		return m_nTime;
	}

	public String getText()
	{
		return m_strText;
	}

	public boolean isUserAdded()
	{
		return m_bUserAdded;
	}

	/**
	 * "h:m:s" with two-digit fields, e.g. 3723000 gives "01:02:03"; the milliseconds are dropped.
	 * BookmarkManager.makeSubTtileTime reads it back.
	 */
	public String getTimeString()
	{
		long w_nSec = m_nTime / 1000;
		return String.format( Locale.US, "%02d:%02d:%02d", w_nSec / 3600, w_nSec / 60 % 60, w_nSec % 60 );
	}
}
