package com.evvito.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The banner pager inside a scrolling page: horizontal swipes stay with the pager, a mainly
 * vertical drag is handed back to the scrolling parent.
 */
public class ChildViewpager extends ViewPager {

    private float downX, downY;

    public ChildViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            // Parents may not intercept until the drag turns out to be mainly vertical.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) {
            // Measured from the down point. A tie between vertical and horizontal distance stays
            // with the pager.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return super.dispatchTouchEvent(ev);
    }
}
