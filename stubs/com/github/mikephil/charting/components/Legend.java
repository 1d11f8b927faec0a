// Stand-in for MPAndroidChart v2's Legend: style values only.
package com.github.mikephil.charting.components;

/**
 * Nothing draws it here, unlike the library's chart.
 */
public class Legend {
    public enum LegendForm { SQUARE, CIRCLE, LINE }

    private LegendForm form = LegendForm.SQUARE;
    private float formSize = 8f;
    private int textColor = 0xFF000000;

    public void setForm(LegendForm f) { form = f; }
    public void setFormSize(float s) { formSize = s; }
    public void setTextColor(int c) { textColor = c; }
}
