// Stand-in for JellyRefresh's PullToRefreshLayout: pulling the content down from its top refreshes.
package uk.co.imallan.jellyrefresh;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
    public interface PullToRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);
    }

    private PullToRefreshListener listener;
    private View loadingView;
    private boolean refreshing, dragging;
    private float downY;
    protected float pull;
    /**
     * The trigger height is fixed at 64 dp in this stub, and the layout attributes are not read;
     * in the library, layout attributes such as triggerHeight set it.
     */
    protected final float triggerHeight = 64 * getResources().getDisplayMetrics().density;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullToRefreshListener(PullToRefreshListener listener) {
        this.listener = listener;
    }

    /** Shown in the pulled-open gap above the content. */
    public void setLoadingView(View view) {
        if (loadingView != null) removeView(loadingView);
        loadingView = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, (int) triggerHeight, Gravity.TOP));
        setPull(pull);
    }

    /** True holds the content open with the loading view showing; false closes it. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        setPull(refreshing ? triggerHeight : 0);
    }

    private View content() {
        View last = getChildAt(getChildCount() - 1);
        return last == loadingView ? null : last;
    }

    private void setPull(float p) {
        pull = p;
        if (content() != null) content().setTranslationY(p);
        if (loadingView != null) loadingView.setVisibility(p > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && content() != null
                && ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && !ViewCompat.canScrollVertically(content(), -1)) {
            downY = ev.getY();
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing) setPull(Math.min(Math.max(0, ev.getY() - downY) / 2, 2 * triggerHeight));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (refreshing) return true;
                if (pull >= triggerHeight) {
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh(this);
                } else {
                    setPull(0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
