/*
 * Shows the signed-in user's downloaded lectures as looping category tabs and lets the user pick
 * lectures to delete. loadData reads downloaded vod rows from the local database and drops rows
 * whose video file is gone. It groups the rest by category into mCateMap and rebuilds the pager
 * adapter, which gives each tab a LectureListAdapter over one Cate. Broadcast receivers re-run
 * loadData on the download-complete and delete actions. The host activity's trash, delete and
 * cancel buttons drive delete mode through mShowCheckbox and deleteCheckedLecNoSet, which the list
 * adapters read when drawing checkboxes.
 */
package kr.braronex.app.no1hsk;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.libs.DownloadSlidingTabLayout;
import kr.braronex.app.no1hsk.libs.KPsSharedPreferences;
import kr.braronex.app.no1hsk.libs.MoonViewPager;
import kr.braronex.app.no1hsk.model.VODListItem;

public class DownloadBoxFragment extends BaseFragment {

	/**
	 * Sets the tab order and the map keys. The first entry is the aggregate tab, which loadData
	 * fills with every other category's lectures. Rows whose cate_kor matches none of these names
	 * are skipped.
	 */
	public static final ArrayList<String> CATE_NAMES = new ArrayList<String>(Arrays.asList("전체", "회화", "HSK", "어법/어휘", "작문/구술", "한자", 
			"문화", "특강", "동요/동화", "리듬", "놀이중국어"));
	
	/**
	 * Keyed by the names in CATE_NAMES and replaced as a whole on every loadData call.
	 */
	private HashMap<String, Cate> mCateMap;
	
	View mNoDownloadedView;
	private MoonViewPager mViewPager;
	private DownloadSlidingTabLayout mSlidingTabLayout;
	Typeface mTypeface;
	BroadcastReceiver mDownloadCompleteReceiver;
	BroadcastReceiver mDeleteReceiver;
	DownloadLectureViewPagerAdapter pagerAdapter;
	KPsSharedPreferences pref;
	private ArrayList<VODListItem> mSelectedItemList = new ArrayList<VODListItem>();
	/**
	 * True while in delete mode: getView shows checkboxes, and row clicks toggle selection instead
	 * of opening a lecture.
	 */
	boolean mShowCheckbox = false;
	ImageButton mbtnListDelete;
	/**
	 * Holds lec_no values rather than rows, so a lecture selected on its own tab also shows as
	 * selected on the aggregate tab.
	 */
	private Set<String> deleteCheckedLecNoSet = new HashSet<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/NanumGothic.ttf");

		// Both receivers are registered on the activity here and unregistered in onDestroy, so the
		// two places must stay paired.
		mDownloadCompleteReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				loadData();
			}
		};
		IntentFilter filter = new IntentFilter("kr.braronex.app.no1hsk.DOWNLOAD_COMPLETE");
		getActivity().registerReceiver(mDownloadCompleteReceiver, filter);

		mDeleteReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				loadData();
			}
		};
		IntentFilter filter1 = new IntentFilter("kr.braronex.app.no1hsk.DELETE");
		getActivity().registerReceiver(mDeleteReceiver, filter1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mDownloadCompleteReceiver);
		getActivity().unregisterReceiver(mDeleteReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MoonActivity)getActivity()).changeTopRightButtonTrash();
		
		mShowCheckbox = false;
		
		checkEmptyCategory();
	}

	/**
	 * Maps the pager page to a category index the same way instantiateItem does, then shows the
	 * empty message when that category has no lectures. With 11 names there are 13 pages: page 0
	 * maps to index 10, page 12 to index 0, and page 5 to index 4. It reads mViewPager and
	 * mCateMap, so it needs onCreateView and loadData to have run first.
	 */
	public void checkEmptyCategory() {
		int position = mViewPager.getCurrentItem();
		if(position == 0){
			position = CATE_NAMES.size() - 1;
		}
		else if(position == CATE_NAMES.size() + 1){
			position = 0;
		}
		else{
			position--;
		}

		if(mCateMap.get(CATE_NAMES.get(position)).lectureInfoList.size() == 0){
			mNoDownloadedView.setVisibility(View.VISIBLE);
		}
		else{
			mNoDownloadedView.setVisibility(View.GONE);
		}
	}

	public void loadData() {
		// Called from onCreateView and from both broadcast receivers; each call builds a fresh map
		// and a fresh pager adapter.
		SQLiteDatabase db = new MoonDatabaseHelper(getActivity().getApplicationContext()).getReadableDatabase();
		
		String query = "SELECT cate, cate_kor, lec_no, lec_title, lec_sum, save_path, file_name, order_no FROM vod WHERE user_id=?" +
				" AND down_flag=1 ORDER BY lec_no ASC";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(pref.getUserID())});
		
		// Every category starts with an empty list, so later lookups by a CATE_NAMES key never
		// return null.
		mCateMap = new HashMap<String, DownloadBoxFragment.Cate>();
		for (String cateName : CATE_NAMES) {
			Cate cate = new Cate();
			cate.cate_kor = cateName;
			mCateMap.put(cateName, cate);
		}
		
		while(cursor.moveToNext()){
			String key = cursor.getString(1);
			// Any cate_kor beginning with HSK is folded into the single HSK tab.
			if(key.startsWith("HSK")){
				key = "HSK";
			}
			Cate cate = mCateMap.get(key);
			if(cate == null){
				Toast.makeText(getActivity(), "카테고리 없음 : " + key, Toast.LENGTH_SHORT).show();
				continue;
			}
			
			// 데이터에는 있으나 파일이 지워진 경우
			File file = new File(cursor.getString(5) + cursor.getString(6));
			// The file path is save_path followed by file_name. A row whose file no longer exists
			// on storage is deleted from the table and not listed.
			if(file.exists() == false){
				// Delete database row
				db.execSQL("DELETE FROM vod WHERE file_name=? AND user_id=? AND save_path=?;",
						new Object[]{cursor.getString(6), String.valueOf(pref.getUserID()), String.valueOf(MoonCore.getVodSavingPath(getActivity()))});
				continue;
			}
			
			//List 생성
			boolean isNewLecInfo = true;
			// Several vod rows can share a lec_no; only the first one creates an entry in this
			// category.
			for(LectureInfo lecInfo : cate.lectureInfoList){
				if(lecInfo.lec_no.equals(cursor.getString(2))){
					isNewLecInfo = false;
					break;
				}
			}
			if(isNewLecInfo){
				LectureInfo lectureInfo = new LectureInfo();
				lectureInfo.lec_no = cursor.getString(2);
				lectureInfo.lec_title = cursor.getString(3);
				lectureInfo.lec_sum = cursor.getString(4);
				lectureInfo.order_no = cursor.getString(7);
				// Thumbnails sit in the folder got by replacing VOD with image in save_path and
				// are named after lec_no. The .png is used when it exists; otherwise the .jpg path
				// is taken without checking.
				String imgPath = cursor.getString(5).replace("VOD", "image");

				//.png 와 .jpg 체크
				String fileName = imgPath + lectureInfo.lec_no + ".png";
				File filePng = new File(fileName);
				if(filePng.exists()){
					lectureInfo.thumb = fileName;
				}else{
					String jpgfileName = imgPath + lectureInfo.lec_no + ".jpg";
					lectureInfo.thumb = jpgfileName;
				}

				// The first lecture of each category is marked as its head, so the aggregate tab
				// can draw a group title above it.
				if(cate.lectureInfoList.size() == 0){
					lectureInfo.isHeadLecture = true;
					lectureInfo.headText = cate.cate_kor;
				}

				cate.lectureInfoList.add(lectureInfo);
			}
		}
		
		// Appending the other categories in CATE_NAMES order makes the aggregate list a run of
		// groups, each starting with its head lecture.
		Cate cate = mCateMap.get(CATE_NAMES.get(0));
		for (int i = 1; i < CATE_NAMES.size(); i++) {
			String key = CATE_NAMES.get(i);
			ArrayList<LectureInfo> lecList = mCateMap.get(key).lectureInfoList;
			cate.lectureInfoList.addAll(lecList);
		}

		cursor.close();
		db.close();

		// A new adapter on each load means the pager restarts on page 1, the first real tab.
		pagerAdapter = new DownloadLectureViewPagerAdapter(mCateMap);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(1);
		mViewPager.setOnPageChangeListener(mViewPageChangeListener);

		pagerAdapter.notifyDataSetChanged();
		mSlidingTabLayout.setViewPager(mViewPager);
		
		checkEmptyCategory();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pref = new KPsSharedPreferences(getActivity());

		if(getActivity().getClass().equals(MoonActivity.class)){
			((MoonActivity)getActivity()).setScreenRotation(false);
		}
		
		View v = inflater.inflate(R.layout.fragment_download, container, false);
		
		mViewPager = (MoonViewPager) v.findViewById(R.id.viewpager);

		mSlidingTabLayout = (DownloadSlidingTabLayout)v.findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setTypeface(mTypeface);

		mNoDownloadedView = v.findViewById(R.id.textview_no_downloaded);

		((MoonActivity)getActivity()).changeTopRightButtonTrash();

		if(getActivity().getClass() == MoonActivity.class){
			final MoonActivity activity = (MoonActivity)getActivity();
			
			ImageButton btnTrash = activity.getTrashButton();
			btnTrash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteCheckedLecNoSet.clear();
					
					// Delete mode is entered only when the current tab shows lectures. Paging is
					// locked so the user stays on one tab while choosing.
					if(mNoDownloadedView.getVisibility() == View.GONE){
						
						mViewPager.setPagingEnabled(false);
						activity.changeTopRightButtonDelete();
						mShowCheckbox = true;
						
						pagerAdapter.notifyDataSetChanged();
					}else{
						Toast.makeText(getActivity(), "삭제할 강좌가 없습니다.", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			ImageButton btnDelete = activity.getDeleteOkButton();
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With nothing selected, only a notice is shown. Otherwise a confirmation
					// dialog deletes the videos of every selected lec_no through
					// MoonDatabaseHelper, then leaves delete mode.
					if(deleteCheckedLecNoSet.isEmpty()){
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("하늘 중국어");
                        dialog.setMessage("삭제할 강좌를 클릭해 주세요.");
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.show();
					
					}else{
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("하늘 중국어");
                        dialog.setMessage("삭제하시겠습니까?");
                        dialog.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
						                    public void onClick(DialogInterface dialog, int which) {

												MoonDatabaseHelper helper = new MoonDatabaseHelper(getActivity());

												for(String lec_no : deleteCheckedLecNoSet){
													helper.deleteVideosWithLecNo(lec_no);
												}

												// Restores normal mode: paging on, checkboxes
												// hidden, lists redrawn, selection cleared and the
												// trash button shown again.
												mViewPager.setPagingEnabled(true);
												mShowCheckbox = false;
												
												pagerAdapter.notifyDataSetChanged();
												
												deleteCheckedLecNoSet.clear();
												
												activity.changeTopRightButtonTrash();
											}
									});
                        dialog.setNegativeButton(android.R.string.cancel, null);
                        dialog.show();
					}
				}
			});
			
			ImageButton btnCancel = activity.getDeleteCancelButton();
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaves delete mode the same way as after a deletion, but deletes nothing.
					mViewPager.setPagingEnabled(true);
					mShowCheckbox = false;

					pagerAdapter.notifyDataSetChanged();
					
					deleteCheckedLecNoSet.clear();
					
					activity.changeTopRightButtonTrash();
				}
			});
		}
		
		// loadData runs last because it uses mViewPager, mSlidingTabLayout and mNoDownloadedView,
		// which are found above.
		loadData();

		return v;
	}

	@Override
	public void onDestroyView() {
		
		// When the fragment's view goes away, the activity's top-right button is switched back
		// according to the lifetime flag.
		if(getActivity().getClass() == MoonActivity.class){
			if(pref.getIsLifeTime()){
				((MoonActivity)getActivity()).changeTopRightButtonRhythm(); 
			}else{
				((MoonActivity)getActivity()).changeTopRightButtonAllPass();
			}
		}
		
		super.onDestroyView();
	}
	
	/**
	 * Lists one Cate's lectures. It reads the Cate's live list, so changes show after
	 * notifyDataSetChanged.
	 */
	private class LectureListAdapter extends BaseAdapter {
		Cate cate;
		public LectureListAdapter(Cate _cate) {
			cate = _cate;
		}
		@Override
		public int getCount() {
			return cate.lectureInfoList.size();
		}
		@Override
		public Object getItem(int position) {
			return cate.lectureInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			if (v == null) {

				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.listitem_downloadbox, parent, false);
			}

			TextView groupTitleView = (TextView) v.findViewById(R.id.group_title);
			// Group titles appear only on the aggregate tab, above head lectures. %S upper-cases
			// the name, and the count comes from that category's own list, so an HSK group of 3
			// lectures reads HSK (3).
			if(cate.cate_kor.equals(CATE_NAMES.get(0)) && cate.lectureInfoList.get(position).isHeadLecture){
				String title = cate.lectureInfoList.get(position).headText;
				int size = mCateMap.get(title).lectureInfoList.size();
				groupTitleView.setText(String.format("%S (%d)", title, size));
				groupTitleView.setVisibility(View.VISIBLE);
			}
			else{
				groupTitleView.setVisibility(View.GONE);
			}
			
			ImageView thumbView = (ImageView) v.findViewById(R.id.thumb);
			thumbView.setImageURI(Uri.parse(cate.lectureInfoList.get(position).thumb));

			TextView lecTitleView = (TextView) v.findViewById(R.id.lec_title);
			lecTitleView.setText(cate.lectureInfoList.get(position).lec_title);

			TextView lecSumView = (TextView) v.findViewById(R.id.lec_sum);
			lecSumView.setText(cate.lectureInfoList.get(position).lec_sum);
			
			groupTitleView.setTypeface(mTypeface);
			lecTitleView.setTypeface(mTypeface);
			lecSumView.setTypeface(mTypeface);
			
			
			// The checked state is set from deleteCheckedLecNoSet on every bind, because rows are
			// recycled and the same lecture can appear on two tabs.
			CheckBox cbCheckBox = (CheckBox) v.findViewById(R.id.cbdelete);
			if(mShowCheckbox){
				cbCheckBox.setVisibility(View.VISIBLE);
				if(deleteCheckedLecNoSet.contains(cate.lectureInfoList.get(position).lec_no)){
					cbCheckBox.setChecked(true);
				}else{
					cbCheckBox.setChecked(false);
				}
			} else {
				cbCheckBox.setVisibility(View.INVISIBLE);
			}
			
			return v;
		}
	}

	public class DownloadLectureViewPagerAdapter extends PagerAdapter  {
		/**
		 * One list adapter per category, built in CATE_NAMES order so that index i serves category
		 * i.
		 */
		private ArrayList<LectureListAdapter> listAdapters = new ArrayList<LectureListAdapter>();
		private HashMap<String, Cate> cateMap;
		public DownloadLectureViewPagerAdapter(HashMap<String, Cate> _cateMap) {
			cateMap = _cateMap;
			for(int i=0;i<CATE_NAMES.size();i++) {
				String cateName = CATE_NAMES.get(i);
				Cate cate = cateMap.get(cateName);
				LectureListAdapter adapter = new LectureListAdapter(cate);
				listAdapters.add(adapter);
			}
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			for (LectureListAdapter adapter : listAdapters) {
				adapter.notifyDataSetChanged();
			}
		}
		/**
		 * With the 11 names this gives 13 pages: a copy of the last category, the 11 real tabs,
		 * then a copy of the first.
		 */
		@Override
		public int getCount() {
			// return categories + 2 views for quasi infinite view.
			return CATE_NAMES.size() + 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the page view itself as its key.
			return o == view;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The two edge pages get empty titles, so only the real tabs are labelled.
			return position == 0? "" : position == CATE_NAMES.size() + 1? "" : CATE_NAMES.get(position-1);
		}
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// pos is final because the click listener below captures it.
			final int pos;
			if(position == 0){
				pos = CATE_NAMES.size() - 1;
			}else if(position == CATE_NAMES.size() + 1){
				pos = 0;
			}else{
				pos = position-1;
			}
			View view = getActivity().getLayoutInflater().inflate(R.layout.pager_fragment_download, container, false);
			container.addView(view); //add contents to container

			ListView vlist = (ListView) view.findViewById(R.id.download_list);
			vlist.setAdapter(listAdapters.get(pos));
			
			vlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View row, final int rowIndex,
						long id) {

					// rowIndex counts within this page's category list.
					final LectureInfo info = listAdapters.get(pos).cate.lectureInfoList.get(rowIndex); 
					
					// Clicks do nothing unless the host is MoonActivity. In delete mode they
					// toggle the lecture's selection; otherwise they ask the activity to open its
					// video list.
					if(getActivity().getClass() == MoonActivity.class){
						if(mShowCheckbox){
							final CheckBox cbCheckBox = (CheckBox) row.findViewById(R.id.cbdelete);
							if(cbCheckBox.isChecked() == false){
								cbCheckBox.setChecked(true);
								deleteCheckedLecNoSet.add(info.lec_no);
							}else{
								cbCheckBox.setChecked(false);
								deleteCheckedLecNoSet.remove(info.lec_no);
							}
							
							pagerAdapter.notifyDataSetChanged();
						}else{
							((MoonActivity)getActivity()).changeToDownloadVideoListFragmentIfAvailable(info.lec_no);
						}
					}
				}
			});

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * One entry per lecture; headText is set only on head lectures and names the category they
	 * start.
	 */
	private class LectureInfo {
		public String lec_no;
		public String lec_title;
		public String lec_sum;
		public String order_no;
		public String thumb;
		public boolean isHeadLecture = false;
		public String headText;
	}

	/**
	 * Holds one tab's lectures; cate_kor is the CATE_NAMES entry it is keyed under.
	 */
	private class Cate
	{
		public String cate_kor;
		public ArrayList<LectureInfo> lectureInfoList = new ArrayList<LectureInfo>();
	};

	/**
	 * Makes the two edge pages act as wrap-around.
	 */
	ViewPager.OnPageChangeListener mViewPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageScrollStateChanged(int state) {

			// The empty message is hidden while scrolling. On idle, landing on page 0 jumps
			// without animation to page 11, the real last category, and landing on page 12 jumps
			// to page 1. The message is then checked again.
			mNoDownloadedView.setVisibility(View.INVISIBLE);
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if(mViewPager.getCurrentItem() == 0) {
					mViewPager.setCurrentItem(CATE_NAMES.size(), false);
				}
				if(mViewPager.getCurrentItem() == CATE_NAMES.size()+1) {
					mViewPager.setCurrentItem(1, false);
				}
				checkEmptyCategory();
			}
		}
	};
}
