package kr.braronex.app.no1hsk.libs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * The tab strip above the download box's pager: one tab per page, titled by the adapter's
 * getPageTitle. The current page's tab is marked and scrolled into view; a tap on a tab moves the
 * pager there.
 */
public class DownloadSlidingTabLayout extends HorizontalScrollView {
	private static final int COLOR_SELECTED = Color.BLACK;
	private static final int COLOR_NORMAL = Color.GRAY;

	private final LinearLayout mTabStrip;
	private ViewPager mViewPager;
	private Typeface mTypeface;

	public DownloadSlidingTabLayout(Context context) {
		this(context, null);
	}

	public DownloadSlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DownloadSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);

		mTabStrip = new LinearLayout(context);
		mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			((TextView) mTabStrip.getChildAt(i)).setTypeface(typeface);
		}
	}

	/**
	 * Builds the tabs from the pager's adapter (set it first) and follows the pager's page
	 * changes. support-v4 19.1.0's ViewPager takes one OnPageChangeListener only, so a listener
	 * the screen set earlier is kept and called on as well.
	 */
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mTabStrip.removeAllViews();
		if (viewPager == null) {
			return;
		}

		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			// A page without a title (the download box's wrap-around edge pages) gets no visible tab.
			if (TextUtils.isEmpty(tab.getText())) {
				tab.setVisibility(View.GONE);
			}
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setPadding(padding, padding, padding, padding);
			if (mTypeface != null) {
				tab.setTypeface(mTypeface);
			}
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			mTabStrip.addView(tab, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}

		final ViewPager.OnPageChangeListener previous = getPageChangeListener(viewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (previous != null) previous.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				markTab(position);
				if (previous != null) previous.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (previous != null) previous.onPageScrollStateChanged(state);
			}
		});

		markTab(viewPager.getCurrentItem());
	}

	private void markTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			TextView tab = (TextView) mTabStrip.getChildAt(i);
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
		}
		final View selected = mTabStrip.getChildAt(position);
		if (selected != null) {
			post(new Runnable() {
				@Override
				public void run() {
					smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
				}
			});
		}
	}

	// ViewPager 19.1.0 has no getter for its listener.
	private static ViewPager.OnPageChangeListener getPageChangeListener(ViewPager viewPager) {
		try {
			Field field = ViewPager.class.getDeclaredField("mOnPageChangeListener");
			field.setAccessible(true);
			return (ViewPager.OnPageChangeListener) field.get(viewPager);
		} catch (Exception e) {
			return null;
		}
	}
}
