/*
 * Places children in cells of one fixed size, left to right, in rows. The cell setters trigger a
 * new layout. Measuring asks for the width of all cells in a single row, lets the parent limit
 * that, and then takes the row count from how many cells fit per row. Layout uses the same column
 * count.
 */
package com.evvito.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in cells of a fixed size, left to right, wrapping to a new row when the
 * width is used up (the picture tiles of a new post).
 */
public class Fixgridlayout extends ViewGroup {

    private int mCellWidth;
    private int mCellHeight;

    public Fixgridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmCellWidth(int mCellWidth) {
        this.mCellWidth = mCellWidth;
        requestLayout();
    }

    public void setmCellHeight(int mCellHeight) {
        this.mCellHeight = mCellHeight;
        requestLayout();
    }

    /**
     * A cell width of 0 gives one column and avoids dividing by zero. Example: width 700 with
     * 200-pixel cells gives 3 columns.
     */
    private int columns(int width) {
        return mCellWidth > 0 ? Math.max(1, width / mCellWidth) : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // Example: 5 children of width 200 want 1000; a parent limit of 700 gives 700, which means
        // 3 columns and (5+2)/3 = 2 rows.
        int width = resolveSize(mCellWidth * count, widthMeasureSpec);
        int cellW = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY);
        int cellH = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellW, cellH);
        }
        int cols = columns(width);
        int rows = (count + cols - 1) / cols;
        setMeasuredDimension(width, resolveSize(rows * mCellHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cols = columns(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Cells are placed from this view's left and top edge, and any width left over stays
            // empty on the right.
            int x = (i % cols) * mCellWidth;
            int y = (i / cols) * mCellHeight;
            child.layout(x, y, x + mCellWidth, y + mCellHeight);
        }
    }
}
