/*
 * Adds one flag that both touch hooks consult; while it is false, the pager neither intercepts nor
 * consumes touches, so drags reach child views, and setCurrentItem still changes pages from code.
 */
package kr.braronex.app.no1hsk.libs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off with setPagingEnabled(false).
 */
public class MoonViewPager extends ViewPager {

    /**
     * Starts true, so the pager swipes normally until setPagingEnabled(false) is called.
     */
    private boolean mIsEnabled = true;

    public MoonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoonViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to the child views instead of starting a page drag.
        return this.mIsEnabled ? super.onInterceptTouchEvent(event) : false ;
    }   

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.mIsEnabled ? super.onTouchEvent(event) : false;
    }

    public void setPagingEnabled(final boolean enabled) {
        this.mIsEnabled = enabled;
    }
}
