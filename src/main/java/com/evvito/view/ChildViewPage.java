package com.evvito.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager placed inside other views: it keeps the swipes it gets from its parents, and its
 * page-change animation length can be set.
 */
public class ChildViewPage extends ViewPager {
    public ChildViewPage(Context context) {
        super(context);
    }

    public ChildViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This is requested on every event, so no parent takes over a gesture that reaches this
        // pager.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Makes every page change scroll for the given number of milliseconds.
     */
    public void setSpeedScroller(final int duration) {
        try {
            // Reflects on the private mScroller field of the support ViewPager. If it cannot be
            // set, the error is logged and the default speed stays.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new Scroller(getContext()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    // The duration ViewPager computes is replaced by the fixed one.
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
