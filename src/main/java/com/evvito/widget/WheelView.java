package com.evvito.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wheel picker view the OnWheel*Listener callbacks report on. No screen drives a wheel yet,
 * so it is a plain view.
 */
public class WheelView extends View {
    /**
     * Only the constructors are defined. Drawing, measuring and touch are View's own.
     */
    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
