/*
 * Adapter that shows a list of bookmark entries in a list view, one row per ClaSubtitleData with
 * its title and time string. The time is green for user-added entries and purple otherwise. It
 * keeps the list passed to its constructor, so changes the caller makes to that list show up on
 * the next redraw.
 */
package kr.braronex.altplusmediaplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class ClaBookmarkAdapter extends BaseAdapter{
	Context m_Context;
	LayoutInflater mInflater;
	ArrayList<ClaSubtitleData> m_BookmarkItemList;

	public ClaBookmarkAdapter(Context context, ArrayList<ClaSubtitleData> arItem) {
		m_Context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Stores the caller's list reference rather than a copy.
		m_BookmarkItemList = arItem;
	}
	public int getCount() {
		// 리스트 데이터의 전체 갯수 
		return m_BookmarkItemList.size();
	}

	public ClaSubtitleData getItem(int position) { 
		// 현재 position 의 아이템 데이터를 리턴
		return m_BookmarkItemList.get(position);
	}

	/**
	 * The row id is simply the position.
	 */
	public long getItemId(int position) { 
		return position;
	}
	
	public String getTitle(int position) {	
		return m_BookmarkItemList.get(position).getText();
	}

	public long getTime(int position) {
		return m_BookmarkItemList.get(position).getTime();
	}
	
	public boolean isNewBookmark(int position) {
		return m_BookmarkItemList.get(position).isUserAdded();
	}
	
	// layout xml 을 읽어들여 position 위치의 데이터를 출력하기 위한  View 생성 
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a row only when there is no recycled view to reuse.
		if ( convertView == null ){
			convertView = mInflater.inflate( R.layout.bookmark_list_item, parent, false );
		}
		
		TextView m_viewTitle = (TextView)convertView.findViewById(R.id.bookmark_title);
		TextView m_viewTime = (TextView)convertView.findViewById(R.id.bookmark_time);
		
		m_viewTitle.setText(m_BookmarkItemList.get(position).getText());
		m_viewTime.setText(m_BookmarkItemList.get(position).getTimeString());
		
		// Both branches set a colour, because a reused row otherwise keeps the colour of the entry
		// it last showed.
		if ( m_BookmarkItemList.get(position).isUserAdded() ){
			m_viewTime.setTextColor(Color.GREEN);
		} else {
			m_viewTime.setTextColor(0xFF6A1B9A); // the layout's colour, for a recycled row
		}

		return convertView;
	}
	
}
