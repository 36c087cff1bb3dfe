/*
 * Moves a ViewPager to its next page once the countdown finishes, wrapping from the last page back
 * to the first; ticks do nothing, and each start advances only one page.
 */
package kr.braronex.app.no1hsk.libs;

import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.view.View;

public class HomePagerTimer extends CountDownTimer {

	View v;
	int totalNum;

	public HomePagerTimer(View v, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.v = v;
	}

	public HomePagerTimer(View v, int totalNum, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.v = v;
		this.totalNum = totalNum;
	}

	@Override
	public void onFinish() {
		// With totalNum 3, page 2 wraps to page 0 and page 1 moves to page 2; v must be a
		// ViewPager or the cast throws.
		if(((ViewPager)v).getCurrentItem() == totalNum-1) {
			((ViewPager)v).setCurrentItem(0, true);
		} else {
		((ViewPager)v).setCurrentItem(((ViewPager)v).getCurrentItem()+1, true);
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
}
