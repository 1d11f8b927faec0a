// Stand-in for MPAndroidChart v2's XAxis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /**
     * The library also has TOP_INSIDE, BOTTOM_INSIDE and BOTH_SIDED.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean avoidFirstLastClipping;
    private int spaceBetweenLabels;

    public void setPosition(XAxisPosition p) { position = p; }
    public void setAvoidFirstLastClipping(boolean b) { avoidFirstLastClipping = b; }
    public void setSpaceBetweenLabels(int n) { spaceBetweenLabels = n; }
}
