// Stand-in for MPAndroidChart v2's YAxis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    /** True pins the axis minimum at 0, as a later setAxisMinValue would. */
    public void setStartAtZero(boolean b) {
        // False changes nothing.
        if (b) setAxisMinValue(0f);
    }
}
