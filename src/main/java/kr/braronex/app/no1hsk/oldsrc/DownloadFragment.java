/*
 * Shows downloaded lectures for a fixed user_id as swipeable tabs, one per CategoryItem.CATEGORY
 * name. onCreateView reads the vod table and files each row under its category tab and also into
 * the first tab. In the first tab it adds a group header row whenever the category title changes.
 * The result is wrapped in a pager adapter that onViewCreated attaches to the ViewPager and
 * sliding tab strip. Each tab's ListView draws header and lecture rows from one list, and tapping
 * a row opens a VODListFragment, while the host's delete button is swapped in for the life of the
 * view.
 */
package kr.braronex.app.no1hsk.oldsrc;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import kr.braronex.app.no1hsk.BaseFragment;
import kr.braronex.app.no1hsk.R;
import kr.braronex.app.no1hsk.data.MoonCore;
import kr.braronex.app.no1hsk.data.MoonDatabaseHelper;
import kr.braronex.app.no1hsk.libs.DownloadSlidingTabLayout;
import kr.braronex.app.no1hsk.model.CategoryItem;
import kr.braronex.app.no1hsk.model.DownloadLectureItem;

import org.json.JSONArray;

public class DownloadFragment extends BaseFragment {
	/**
	 * Built in onCreateView and attached to the ViewPager in onViewCreated, which the framework
	 * calls after onCreateView returns, so the adapter exists by then.
	 */
	DownloadLectureViewPager pagers;
	private JSONArray lectureData;
	private DownloadSlidingTabLayout mSlidingTabLayout;
	private ViewPager mViewPager;
	HashMap<String, Integer> hmBadge;
	ImageButton mbtnListDelete;
	int nDownloadedSum = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		((MainActivity) getActivity()).changeAllpassToDelete();
		mbtnListDelete = (ImageButton) getActivity().findViewById(
				R.id.ibmylecturedelete);
		// The button lives in the activity's layout, not this fragment's, so its listener outlives
		// the fragment view unless onDestroyView clears it.
		mbtnListDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((MainActivity) getActivity())
						.makeDialog("삭제버튼 이벤트");

			}
		});

		SQLiteDatabase db = new MoonDatabaseHelper(getActivity()
				.getApplicationContext()).getReadableDatabase();
		// GROUP BY cate leaves one row per cate value. Only rows with down_flag=1 appear, which
		// DownloadOnDalviliaThread sets after a successful download.
		String sQuery = "SELECT cate, cate_title, lec_no, lec_title, v_title, v_time, file_name FROM vod WHERE user_id='sampleuser01' AND down_flag=1 GROUP BY cate";
		Cursor c = db.rawQuery(sQuery, null);

		HashMap<String, CategoryItem> category = new HashMap<String, CategoryItem>(); // 카테고리명
																						// , 카테고리객체
		String lastCategoryTitle = ""; // 최근 읽어온 카테고리명

		// Seeds a CategoryItem for every CATEGORY name first, so rows are only ever added to tabs
		// that already exist.
		for (int i = 0; i < CategoryItem.CATEGORY.length; i++) {

			CategoryItem categoryItem = new CategoryItem();
			categoryItem.setCateName(CategoryItem.CATEGORY[i]);
			category.put(CategoryItem.CATEGORY[i], categoryItem);
		}
		int nGroupSize = 0;
		while (c.moveToNext()) {
			String categoryTitle = c.getString(1);

			if (categoryTitle.equals("어법/어휘")) { // 어법/어휘를 어법/단어로 변경합니다.
				categoryTitle = "어법/단어";
			}
			// Rows arrive in query order, so a header goes into the first tab each time the title
			// differs from the previous row. Example: titles A, A, B give header A, row, row,
			// header B, row.
			if (!TextUtils.equals(lastCategoryTitle, categoryTitle)) {

				DownloadLectureItem mTitleItem = new DownloadLectureItem();// 그룹 제목 item
				mTitleItem.setbLectureTitle(true);
				mTitleItem.setLec_title(categoryTitle); // 전체 카테고리에 그룹 제목 추가
				category.get(CategoryItem.CATEGORY[0]).getDownloadList()
						.add(mTitleItem);
				lastCategoryTitle = categoryTitle;

			}

			DownloadLectureItem lectureItem = new DownloadLectureItem();
			lectureItem.setCate(c.getInt(0));
			// Keeps the raw title from the query even when categoryTitle was renamed above. List
			// rows therefore show the original text, while headers and tab matching use the
			// renamed one.
			lectureItem.setCate_title(c.getString(1));
			lectureItem.setLec_no(c.getString(2));
			lectureItem.setLec_title(c.getString(3));
			lectureItem.setV_title(c.getString(4));
			lectureItem.setV_time(c.getString(5));
			lectureItem.setFile_name(c.getString(6));

			// A title that matches no CATEGORY name gets no tab of its own, but the row still
			// lands in the first tab below.
			if (category.containsKey(categoryTitle)) {
				category.get(categoryTitle).setCateName(categoryTitle);
				category.get(categoryTitle).getDownloadList().add(lectureItem);

			}

			if (category.containsKey(CategoryItem.CATEGORY[0])) {
				category.get(CategoryItem.CATEGORY[0]).getDownloadList()
						.add(lectureItem);
			}
			nGroupSize++;
		}

		c.close();
		db.close();

		if (category.size() == 0) {
			CategoryItem mItem = new CategoryItem();
			mItem.setCateName(CategoryItem.CATEGORY[0]);
			mItem.setCateNum(0);
			category.put(CategoryItem.CATEGORY[0], mItem);
		}
		pagers = new DownloadLectureViewPager(category);
		View rootView = inflater.inflate(R.layout.fragment_download, container,
				false);
		// Only a MainActivity host gets setScreenRotation(false).
		if (getActivity().getClass().equals(MainActivity.class)) {
			((MainActivity) getActivity()).setScreenRotation(false);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		mViewPager.setAdapter(pagers);
		mSlidingTabLayout = (DownloadSlidingTabLayout) view
				.findViewById(R.id.sliding_tabs);
		mSlidingTabLayout.setViewPager(mViewPager);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mbtnListDelete.setOnClickListener(null); // 리스너 삭제.
		((MainActivity) getActivity()).changeDeleteToAllpass();
	}

	public class DownloadLectureViewPager extends PagerAdapter {
		private String[] names;
		private HashMap<Integer, DownloadLectureListAdapter> lists;
		private HashMap<String, CategoryItem> category;

		/**
		 * Keys lists by each name's index in CATEGORY, not by keySet order, which a HashMap does
		 * not keep. This lets instantiateItem and getPageTitle both use the page position as a
		 * CATEGORY index. Example: the name at CATEGORY[2] gets adapter 2 whatever order the keys
		 * come in.
		 */
		public DownloadLectureViewPager(HashMap<String, CategoryItem> categorys) {

			category = categorys;
			lists = new HashMap<Integer, DownloadLectureListAdapter>();

			names = new String[category.size()];

			int nIndex = 0;

			Set<String> keys = category.keySet();
			Iterator<String> i = keys.iterator();

			String key;
			CategoryItem mValue;

			while (i.hasNext()) {
				key = i.next();
				mValue = category.get(key);
				int categoryID = Arrays.asList(CategoryItem.CATEGORY).indexOf(
						key);

				DownloadLectureListAdapter listadapter;
				listadapter = new DownloadLectureListAdapter();
				listadapter.m_list = mValue.getDownloadList();
				lists.put(categoryID, listadapter); // 카테고리 번호별로 담김.

				nIndex++;
			}

		}

		@Override
		public int getCount() {
			// With the map seeded from CATEGORY, each position from 0 to getCount()-1 is a
			// CATEGORY index as long as the names in it are distinct.
			return category.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the inflated view itself as the page key, so an identity
			// check suffices.
			return obj == view;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			String key = CategoryItem.CATEGORY[position];
			String categoryTitle = category.get(key).getCateName();

			return categoryTitle;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int pos) {

			View v = getActivity().getLayoutInflater().inflate(
					R.layout.pager_fragment_download, container, false);
			// The pager expects instantiateItem to add the page view to the container itself;
			// destroyItem removes the same view.
			container.addView(v);

			ListView vlist = (ListView) v.findViewById(R.id.download_list);
			vlist.setAdapter(lists.get(pos));
			vlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// pos is the page and position the row within it, so the item comes from that
					// page's adapter. Its lecture number is handed to the new fragment, and
					// "DownLoad" is passed to activationBottomButton.
					VODListFragment vodfrg = new VODListFragment();
					DownloadLectureItem itemlec = (DownloadLectureItem) lists
							.get(pos).getItem(position);
					vodfrg.mlec_no = itemlec.getLec_no();
					vodfrg.isLive = false;
					((MainActivity) getActivity()).ChangeFragment(vodfrg);
					((MainActivity) getActivity())
							.activationBottomButton("DownLoad");

				}
			});

			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((View) obj);
		}
	}

	public class DownloadLectureListAdapter extends BaseAdapter {
		private ArrayList<DownloadLectureItem> m_list;

		/**
		 * Starts empty; the pager replaces m_list directly with the category's download list.
		 */
		public DownloadLectureListAdapter() {
			m_list = new ArrayList<DownloadLectureItem>();
		}

		public DownloadLectureListAdapter(ArrayList<DownloadLectureItem> list) {
			m_list = list;
		}

		public int getCount() {
			return m_list.size();
		}

		public Object getItem(int pos) {
			return m_list.get(pos);
		}

		public long getItemId(int id) {
			// Row ids are simply positions; the adapter has no stable ids.
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			final Context context = parent.getContext();

			View dataView;
			ImageView thumbImg;
			TextView lectureTitle;
			TextView classTitle;
			View groupView;
			TextView groupTitle;

			// View-holder reuse: a new row looks up its six views once and stores them in the tag,
			// and a recycled row reads them back. Both branches must fill the same holder fields.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listitem_download,
						parent, false);
				dataView = convertView.findViewById(R.id.download_list_data);
				thumbImg = (ImageView) convertView
						.findViewById(R.id.download_list_thumb);
				lectureTitle = (TextView) convertView
						.findViewById(R.id.download_list_lecture);
				classTitle = (TextView) convertView
						.findViewById(R.id.download_list_class);
				groupView = convertView.findViewById(R.id.download_list_group);
				groupTitle = (TextView) convertView
						.findViewById(R.id.download_list_grouptitle);

				DownloadLectureListItemHolder mHolder = new DownloadLectureListItemHolder();
				mHolder.dataView = dataView;
				mHolder.thumbImg = thumbImg;
				mHolder.lectureTitle = lectureTitle;
				mHolder.classTitle = classTitle;
				mHolder.groupView = groupView;
				mHolder.groupTitle = groupTitle;
				convertView.setTag(mHolder);
			} else {
				DownloadLectureListItemHolder mHolder = (DownloadLectureListItemHolder) convertView
						.getTag();
				dataView = mHolder.dataView;
				thumbImg = mHolder.thumbImg;
				lectureTitle = mHolder.lectureTitle;
				classTitle = mHolder.classTitle;
				groupView = mHolder.groupView;
				groupTitle = mHolder.groupTitle;
			}

			// Header and lecture rows share one layout, and visibility picks which half shows.
			// Each branch sets both halves, because a recycled view may have been the other kind.
			if (m_list.get(pos).getbLectureTitle()) {
				dataView.setVisibility(View.GONE);
				groupView.setVisibility(View.VISIBLE);
				String sTitle = m_list.get(pos).getLec_title();
				int nIndex = 0;
				// Counts the items that follow the header up to the next header: its group's rows.
				for (int i = pos + 1; i < m_list.size() && !m_list.get(i).getbLectureTitle(); i++) {
					nIndex++;
				}
				// %S upper-cases the title where letters have case. Example: for [header, row,
				// row, header, row] the first header reads TITLE (2) and the second TITLE (1).
				groupTitle.setText(String.format("%S (%d)", sTitle, nIndex));
				// Set in both branches on every call, because a recycled view keeps the setting of
				// whatever row it showed before.
				convertView.setFocusableInTouchMode(true);
			} else {
				dataView.setVisibility(View.VISIBLE);
				groupView.setVisibility(View.GONE);
				// The thumbnail path is MoonCore.sImageStorage followed by the lecture number and
				// .png, e.g. lec_no 123 gives the storage prefix plus 123.png.
				thumbImg.setImageURI(Uri.parse(MoonCore.sImageStorage
						+ m_list.get(pos).getLec_no() + ".png"));
				lectureTitle.setText(m_list.get(pos).getLec_title());
				classTitle.setText(m_list.get(pos).getCate_title());

				convertView.setFocusableInTouchMode(false);
			}

			return convertView;
		}

	}

	/**
	 * Holds one row's looked-up views so getView skips repeated findViewById calls on recycled
	 * rows.
	 */
	private class DownloadLectureListItemHolder {
		View dataView;
		ImageView thumbImg;
		TextView lectureTitle;
		TextView classTitle;
		View groupView;
		TextView groupTitle;
	}
}
