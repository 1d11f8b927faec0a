// Stand-in for MPAndroidChart v2's axis base: what both axes share.
package com.github.mikephil.charting.components;

public abstract class AxisBase {
    private boolean enabled = true, drawGridLines = true;
    private int textColor = 0xFF000000;
    private Float axisMin, axisMax;

    public void setEnabled(boolean b) { enabled = b; }
    public boolean isEnabled() { return enabled; }
    public void setTextColor(int c) { textColor = c; }
    public int getTextColor() { return textColor; }
    /**
     * Stored only; no grid lines are drawn.
     */
    public void setDrawGridLines(boolean b) { drawGridLines = b; }
    public void setAxisMinValue(float v) { axisMin = v; }
    public void setAxisMaxValue(float v) { axisMax = v; }

    /** The set minimum, or {@code fallback} when none is set. */
    public float getAxisMin(float fallback) { return axisMin != null ? axisMin : fallback; }

    public float getAxisMax(float fallback) { return axisMax != null ? axisMax : fallback; }
}
