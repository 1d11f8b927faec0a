// Stand-in for MPAndroidChart v2's ILineDataSet: what LineData and LineChart read from a line.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    void addEntry(Entry e);

    float getYMin();

    float getYMax();

    int getColor();

    float getLineWidth();

    float getCircleSize();

    int getCircleColor();

    boolean isDrawCircleHoleEnabled();

    int getCircleColorHole();

    boolean isDrawFilledEnabled();

    int getFillColor();

    int getFillAlpha();
}
