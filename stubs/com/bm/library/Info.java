// Stand-in for the bm PhotoView's Info: where a PhotoView sat on screen and how far it was zoomed.
package com.bm.library;

import android.graphics.RectF;

public class Info {
    final RectF rect;
    final float scale;

    Info(RectF rect, float scale) {
        this.rect = rect;
        this.scale = scale;
    }
}
