// Stand-in for MPAndroidChart v2's LineData: x labels and the line data sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<String> xVals;
    private final List<ILineDataSet> dataSets;
    private int valueTextColor;
    private float valueTextSize;

    public LineData() {
        this(new ArrayList<String>(), new ArrayList<ILineDataSet>());
    }

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    /**
     * Stored only; the library passes these on to every data set.
     */
    public void setValueTextColor(int c) { valueTextColor = c; }
    public void setValueTextSize(float s) { valueTextSize = s; }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public void addXValue(String x) {
        xVals.add(x);
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** Null when there is no set at that index. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addDataSet(ILineDataSet set) {
        dataSets.add(set);
    }

    /**
     * An index with no set throws here; the library logs an error and adds nothing.
     */
    public void addEntry(Entry e, int dataSetIndex) {
        dataSets.get(dataSetIndex).addEntry(e);
    }

    public int getEntryCount() {
        int n = 0;
        for (ILineDataSet s : dataSets) n += s.getEntryCount();
        return n;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (ILineDataSet s : dataSets) if (s.getEntryCount() > 0) min = Math.min(min, s.getYMin());
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (ILineDataSet s : dataSets) if (s.getEntryCount() > 0) max = Math.max(max, s.getYMax());
        return max;
    }

    /** The highest x slot: the last label or the last entry, whichever is further. */
    public int getXMax() {
        int max = xVals.size() - 1;
        for (ILineDataSet s : dataSets)
            for (int i = 0; i < s.getEntryCount(); i++) max = Math.max(max, s.getEntryForIndex(i).getXIndex());
        return max;
    }
}
