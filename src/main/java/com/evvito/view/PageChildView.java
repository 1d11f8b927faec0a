/*
 * Builds its two children in code. The name text takes its own height, and the image fills all the
 * height left in the page.
 */
package com.evvito.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One page of the match and route pagers: a thumbnail with its name under it.
 */
public class PageChildView extends LinearLayout {
    private ImageView image;
    private TextView name;

    public PageChildView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Height 0 with weight 1 gives the image the space left after the text is measured.
        addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        name = new TextView(context);
        addView(name, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Callers fill the picture and the label through these two getters.
     */
    public ImageView getImage() {
        return image;
    }

    public TextView getName() {
        return name;
    }
}
