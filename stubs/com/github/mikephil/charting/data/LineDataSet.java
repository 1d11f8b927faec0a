// Stand-in for MPAndroidChart v2's LineDataSet: entries and the look of one line.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private int color = ColorTemplate.getHoloBlue(), circleColor = color, circleColorHole = 0xFFFFFFFF;
    private Integer fillColor;
    private int fillAlpha = 85, highLightColor, valueTextColor;
    private float lineWidth = 1f, circleSize = 3f, valueTextSize;
    /**
     * drawCircleHole starts false here; the library's line data set starts it true.
     */
    private boolean drawCircleHole, drawFilled, drawValues = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<Entry>();
        this.label = label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void addEntry(Entry e) {
        entries.add(e);
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (Entry e : entries) min = Math.min(min, e.getVal());
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (Entry e : entries) max = Math.max(max, e.getVal());
        return max;
    }

    public void setAxisDependency(YAxis.AxisDependency d) { axisDependency = d; }
    /**
     * Keeps any width; the library clamps it to between 0.2 and 10.
     */
    public void setLineWidth(float w) { lineWidth = w; }
    public float getLineWidth() { return lineWidth; }
    public void setColor(int c) { color = c; }
    public int getColor() { return color; }
    public void setCircleSize(float s) { circleSize = s; }
    public float getCircleSize() { return circleSize; }
    public void setCircleColor(int c) { circleColor = c; }
    public int getCircleColor() { return circleColor; }
    public void setCircleColorHole(int c) { circleColorHole = c; }
    public int getCircleColorHole() { return circleColorHole; }
    public void setDrawCircleHole(boolean b) { drawCircleHole = b; }
    public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    public void setDrawFilled(boolean b) { drawFilled = b; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setFillColor(int c) { fillColor = c; }
    /** The line's own colour until a fill colour is set. */
    public int getFillColor() { return fillColor != null ? fillColor : color; }
    public void setFillAlpha(int a) { fillAlpha = a; }
    public int getFillAlpha() { return fillAlpha; }
    /**
     * Highlight colour, value text and drawValues are stored only; this stub's chart draws neither
     * values nor highlights, unlike the library.
     */
    public void setHighLightColor(int c) { highLightColor = c; }
    public void setValueTextColor(int c) { valueTextColor = c; }
    public void setValueTextSize(float s) { valueTextSize = s; }
    public void setDrawValues(boolean b) { drawValues = b; }
}
