// Stand-in for the bm PhotoView: an ImageView that pinch-zooms once enabled; its animations end at once.
package com.bm.library;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private ScaleGestureDetector scaler;
    private boolean enabled, pinched;
    private int animaDuring;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float s = Math.max(1f, Math.min(4f, getScaleX() * detector.getScaleFactor()));
                setScaleX(s);
                setScaleY(s);
                pinched = true;
                return true;
            }
        });
    }

    /** Turns on pinch zoom. */
    public void enable() {
        enabled = true;
    }

    /**
     * The duration is stored, but nothing reads it, because no animation runs here.
     */
    public void setAnimaDuring(int during) {
        animaDuring = during;
    }

    public Info getInfo() {
        int[] p = new int[2];
        getLocationOnScreen(p);
        return new Info(new RectF(p[0], p[1], p[0] + getWidth(), p[1] + getHeight()), getScaleX());
    }

    /** Takes the zoom of {@code info}; shown as the end state, with no animation. */
    public void animaFrom(Info info) {
        setScaleX(info.scale);
        setScaleY(info.scale);
    }

    public void animaTo(Info info, Runnable completeCallBack) {
        animaFrom(info);
        completeCallBack.run();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) pinched = false;
        scaler.onTouchEvent(event);
        // A pinch is not a tap, so it does not reach the click listener.
        if (pinched && event.getActionMasked() == MotionEvent.ACTION_UP) {
            cancelLongPress();
            setPressed(false);
            return true;
        }
        return pinched || super.onTouchEvent(event);
    }
}
