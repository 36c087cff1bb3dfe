/*
 * Keeps timed subtitle entries in groups of time-sorted lists and answers which text is showing at
 * a given play time. Entries mark where spans begin, and a following entry with empty or "&nbsp;"
 * text ends a span. getSyncIndex does the per-group lookup that getText, addSubTtile and the sync
 * offset all rely on. Group 0 doubles as the bookmark store: add, remove and change edit it, then
 * call refreshBookmarkDataList so the derived m_listBookmarkData stays in step. getFileEncoding is
 * a separate static helper that guesses a file's charset.
 */
package kr.braronex.altplusmediaplayer.widget;

import android.content.Context;

import com.glaforge.i18n.io.CharsetToolkit;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

class SubTitleManager
{
	/**
	 * Length in milliseconds of a new entry's span; addSubTtile puts its end entry at start +
	 * 3000.
	 */
	public static final int  	DURATION_TIME=3000;
	public static final String SMI_DURATION_END_STRING = "&nbsp;";
	protected Context          m_Context;
	protected File             m_fileSubTitle;
	protected File             m_fileDownloadDir;
	protected URL              m_url;
	protected boolean          m_bIsWebContents;
	/**
	 * Each inner list is one group; entry i covers the span from its time to the time of entry
	 * i+1.
	 */
	protected ArrayList<ArrayList<ClaSubtitleData>> m_listData = new ArrayList<ArrayList<ClaSubtitleData>>();
	/**
	 * Derived from group 0 by refreshBookmarkDataList; don't edit it directly or it drifts from
	 * m_listData.
	 */
	protected ArrayList<ClaSubtitleData> m_listBookmarkData = new ArrayList<ClaSubtitleData>();
	/**
	 * Added to the play time before every lookup, so a positive value shows later subtitles
	 * earlier.
	 */
	protected long             m_nSyncTime = 0L;
	protected boolean          m_bUseable = false;
	protected OnPreparedListener mOnPreparedListener = null;

	// interface listener
	protected interface OnPreparedListener { public void onPrepared(SubTitleManager mp); }
	protected void setOnPreparedListener(OnPreparedListener listener) {}

	// contructor
	SubTitleManager()
	{
		init();
	}

	// method
	protected void init()
	{
		m_nSyncTime = 0L;
		m_bUseable = false;
		m_listData.clear();
	}
	
	protected void setDataSource(String v_strVideoFileName)
	{
	}

	protected void exportSubtitleFile()
	{
	}
	
	public boolean IsUseable()
	{
		return m_bUseable;
	}

	public String getText(long currTime)
	{
		// Each group's text is inserted at the front, so later groups come out above earlier ones:
		// group 0 "A" and group 1 "B" give "B<br>A".
		StringBuffer title = new StringBuffer();
		for(int i = 0 ; i < m_listData.size() ; i++)
		{
			int w_nIndex = getSyncIndex(currTime, i);
			if(w_nIndex == -1)
			{
				continue;
			}
			String str = m_listData.get(i).get(w_nIndex).getText();
			// "&nbsp;" marks the end of a subtitle span, so nothing is shown for it.
			if(str.equals(SMI_DURATION_END_STRING))
			{
				continue;
			}
			if(i != 0)
			{
				str += "<br>";
			}
			title.insert(0, str);
		}
		return title.toString();
	}

	public ArrayList<ClaSubtitleData> getBookmarkData()
	{
		return m_listBookmarkData;
	}

	/**
	 * Returns the live group list, so callers' changes bypass refreshBookmarkDataList.
	 */
	public ArrayList<ArrayList<ClaSubtitleData>> getBookmarkDataList()
	{
		return m_listData;
	}

	public void refreshBookmarkDataList()
	{
		m_listBookmarkData.clear();
		if(m_listData.isEmpty())
		{
			return;
		}
		
		// Bookmarks come only from group 0, leaving out empty and "&nbsp;" end entries.
		for(int i = 0 ; i < m_listData.get(0).size() ; i++)
		{
			if(!m_listData.get(0).get(i).getText().equals("") && !m_listData.get(0).get(i).getText().equals(SubTitleManager.SMI_DURATION_END_STRING))
			{
				m_listBookmarkData.add(m_listData.get(0).get(i));
			}
		}
	}

	/**
	 *  Binary search for the entry whose time span contains playTime (shifted by the sync time).
	 *  Groups with exactly two entries are checked directly.
	 */
	public int getSyncIndex(long playTime, int v_nGroupID)
	{
		int w_nFloor = 0;
		int w_nCail = m_listData.get(v_nGroupID).size();
		int w_nRet = -1;
		int w_nHalf;
		// addSubTtile passes time minus m_nSyncTime, so there the offset cancels out.
		playTime += m_nSyncTime;
		if (w_nCail > 0)
		{
			// The general loop would start at half 1, hit the "last entry" test (1 >= 2 - 1) and
			// return -1 even inside the span.
			if (w_nCail == 2)	// 2개 뿐인 경우는 첫 항목 구간만 검사
			{
				w_nRet = (m_listData.get(v_nGroupID).get(0).getTime() <= playTime && playTime <= m_listData.get(v_nGroupID).get(1).getTime()) ? 0 : -1;
				return w_nRet;
			} else
			{
				while(w_nFloor <= w_nCail)
				{
					w_nHalf = (w_nFloor + w_nCail) / 2;
					// The last entry has no successor to bound its span, so it can never be
					// returned.
					if (w_nHalf >= m_listData.get(v_nGroupID).size()-1)
					{	// 맨 마지막
						w_nRet = -1;
						break;
					}

					// With times 0, 3000 and 5000 and play time 4000, half is (0 + 3) / 2 = 1, and
					// 3000 <= 4000 <= 5000 returns 1.
					if (m_listData.get(v_nGroupID).get(w_nHalf).getTime() <= playTime && playTime <= m_listData.get(v_nGroupID).get(w_nHalf+1).getTime())
					{
						w_nRet = w_nHalf;
						break;
					} else if (playTime > m_listData.get(v_nGroupID).get(w_nHalf + 1).getTime())
					{
						w_nFloor = w_nHalf + 1;
						w_nRet = -1;
						continue;
					} else
					{
						w_nCail = w_nHalf - 1;
						w_nRet = -1;
						continue;
					}
				}
			}
		}
		return w_nRet;
	}

	public long getSyncTime()
	{
		return m_nSyncTime;
	}

	public void setSyncTime(long v_nSyncTime)
	{
		m_nSyncTime = v_nSyncTime;
	}

	public int addSubTtile(ClaSubtitleData bookmark)
	{
		int w_nRet = -1;
		int w_nIndex = 0;	// SubTtile Index
		int pos;
		if(m_listData.isEmpty())
		{
			ArrayList<ClaSubtitleData> w_listData = new ArrayList<ClaSubtitleData>();
			m_listData.add(w_listData);
			m_listData.get(0).add(bookmark);
			// The third argument is passed only to generated end entries.
			m_listData.get(0).add(new ClaSubtitleData(bookmark.getTime()+DURATION_TIME,"",true));
			refreshBookmarkDataList();
			m_bUseable = true;
			w_nRet = 0;
		}
		else if(m_listData.indexOf(bookmark) == -1)
		{
			// Looks up the span in group 0 that already covers the new start time.
			pos = getSyncIndex(bookmark.getTime() - m_nSyncTime, w_nIndex);

			if(pos == -1)
			{
				if(m_listData.get(0).get(0).getTime() >= bookmark.getTime())
				{
					m_listData.get(w_nIndex).add(0, bookmark);
					m_listData.get(w_nIndex).add(1, new ClaSubtitleData(bookmark.getTime()+DURATION_TIME,"",true));
				}
				else
				{
					m_listData.get(w_nIndex).add(bookmark);
					m_listData.get(w_nIndex).add(new ClaSubtitleData(bookmark.getTime()+DURATION_TIME,"",true));
				}
			}
			else
			{
				// Same start time replaces the existing entry instead of adding a second one.
				if(m_listData.get(w_nIndex).get(pos).getTime() ==  bookmark.getTime())
				{
					m_listData.get(w_nIndex).set(pos, bookmark);
				}
				else
				{
					if(pos + 1 < m_listData.get(w_nIndex).size())
					{
						if(!(m_listData.get(w_nIndex).get(pos+1).getText().equals(SubTitleManager.SMI_DURATION_END_STRING)) && !(m_listData.get(w_nIndex).get(pos+1).getText().equals("")))
						{
							// A real subtitle follows, so the new end is clipped to its start:
							// entries at 1000 and 2500 and a new one at 2000 give an end of
							// min(5000, 2500) = 2500.
							long newEndTime = m_listData.get(w_nIndex).get(pos+1).getTime();

							m_listData.get(w_nIndex).add(pos+1, bookmark);
							m_listData.get(w_nIndex).add(pos+2, new ClaSubtitleData(Math.min(bookmark.getTime() + DURATION_TIME, newEndTime),"",true));
						}
						else
						{							
							// The next entry is only an end marker, so the current span is closed
							// with an empty entry at the new start time, and the new entry follows
							// it.
							m_listData.get(w_nIndex).add(pos+1, new ClaSubtitleData(bookmark.getTime(),""));
							m_listData.get(w_nIndex).add(pos+2, bookmark);
						}
					}
					else
					{
						m_listData.get(w_nIndex).add(bookmark);
						m_listData.get(w_nIndex).add(new ClaSubtitleData(bookmark.getTime()+DURATION_TIME,"",true));
					}	
				}
			}
			
			refreshBookmarkDataList();
			// Returns the new position among bookmarks, or -1 if the entry is not among them.
			w_nRet = m_listBookmarkData.indexOf(bookmark);
		}
		return w_nRet;
	}

	public void removeSubTtile(ClaSubtitleData bookmark)
	{
		for(int group_id = 0 ; group_id < m_listData.size() ; group_id++)
		{
			for(int i=0; i<m_listData.get(group_id).size(); i++)
			{
				// An empty entry at the same time ends the span before it and is not the bookmark.
				if( m_listData.get(group_id).get(i).getTime() == bookmark.getTime() && !m_listData.get(group_id).get(i).getText().equals(""))
				{
					int pos = i;
					// The end entry after the match is removed first, so that index pos still
					// points at the matched entry.
					if(pos + 1 < m_listData.get(group_id).size())
					{
						if(m_listData.get(group_id).get(pos+1).getText().equals(""))
						{
							m_listData.get(group_id).remove(pos+1); // temp
						}
						else if(m_listData.get(group_id).get(pos+1).getText().equals(SubTitleManager.SMI_DURATION_END_STRING))
						{
							m_listData.get(group_id).remove(pos+1); // &nbsp;
						}
					}
					if (pos != -1)
					{
						m_listData.get(group_id).remove(pos);
					}
				}
			}

			// Groups left with no entries are dropped; with no groups left, IsUseable reports
			// false.
			if(m_listData.get(group_id).isEmpty())
			{
				m_listData.remove(group_id);
			}
		}

		if(m_listData.isEmpty())
		{
			m_bUseable = false;
		}
		refreshBookmarkDataList();
	}

	public void changeSubTtile(ClaSubtitleData bookmark)
	{
		// Requires group 0 to exist and replaces only the first entry whose time equals the given
		// one.
		for(int i=0; i<m_listData.get(0).size(); i++)
		{
			if( m_listData.get(0).get(i).getTime() == bookmark.getTime())
			{
				m_listData.get(0).set(i, bookmark);
				break;
			}
		}

		refreshBookmarkDataList();
	}
	
	public static String getFileEncoding(String fullPath) throws IOException
	{
		File file = new File(fullPath);
		int bytesToTest = 4096;
		// Only the first 4096 bytes are examined; an unregistered result falls back to the name
		// "UTF-8".
		Charset charset = CharsetToolkit.guessEncoding(file, bytesToTest);
		String encoding = charset.isRegistered() ? charset.name() : "UTF-8";
		return encoding;
	}
}
