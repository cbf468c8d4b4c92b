/*
 * Extends ViewPager with a flag that, while off, makes it neither handle nor intercept touches,
 * which stops swiping.
 */
package com.player.emp.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for the cover flow whose swiping can be switched off while a swipe's track change is
 * pending.
 */
public class CoverflowViewPager extends ViewPager {

    /**
     * Starts enabled; only setPagingEnabled changes it.
     */
    private boolean pagingEnabled = true;

    public CoverflowViewPager(Context context) {
        super(context);
    }

    public CoverflowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While false, touches are neither handled nor intercepted, so the pages cannot be swiped.
     */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits: while disabled, super is never called, so ViewPager never sees
        // the touch.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture with the child views.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
