// Stand-in for MPAndroidChart v2's LineChart: draws each data set as a scaled polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description, noDataTextDescription;
    private boolean drawBorders, drawGridBackground, touchEnabled = true, dragEnabled, scaleEnabled, pinchZoom;
    private float visibleXRangeMax, viewX;
    private int animateXMillis;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() { return data; }

    public void notifyDataSetChanged() { invalidate(); }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }

    /**
     * Description, borders, grid background and the touch, drag, scale and pinch flags are only
     * stored, and nothing here reads them; the library's chart draws or acts on them.
     */
    public void setDescription(String s) { description = s; }
    public void setNoDataTextDescription(String s) { noDataTextDescription = s; }
    public void setDrawBorders(boolean b) { drawBorders = b; }
    public void setDrawGridBackground(boolean b) { drawGridBackground = b; }
    public void setTouchEnabled(boolean b) { touchEnabled = b; }
    public void setDragEnabled(boolean b) { dragEnabled = b; }
    public void setScaleEnabled(boolean b) { scaleEnabled = b; }
    public void setPinchZoom(boolean b) { pinchZoom = b; }
    /**
     * Only redraws at once; the library animates the lines in over the given milliseconds.
     */
    public void animateX(int millis) { animateXMillis = millis; invalidate(); }

    /** Shows at most {@code range} x slots at once. */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMax = range;
        invalidate();
    }

    /** Makes {@code x} the leftmost slot shown, when only part of the range is visible. */
    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    /** Shows the whole x range again. */
    public void fitScreen() {
        visibleXRangeMax = 0;
        viewX = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * d);
        // The library's chart draws its own no-data text with this description under it; here only
        // the description is drawn, centred, and nothing at all when it is null.
        if (data == null || data.getEntryCount() == 0) {
            if (noDataTextDescription != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.GRAY);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        float left = (axisLeft.isEnabled() ? 36 : 8) * d, top = 8 * d, right = getWidth() - 8 * d;
        float bottom = getHeight() - (xAxis.isEnabled() ? 20 : 8) * d;
        float xMin = xAxis.getAxisMin(0), xMax = Math.max(data.getXMax(), xMin + 1);
        if (visibleXRangeMax > 0 && xMax - xMin > visibleXRangeMax) {
            xMin = Math.max(xMin, Math.min(viewX, xMax - visibleXRangeMax));
            xMax = xMin + visibleXRangeMax;
        }
        // Every set is scaled on the left axis alone; setAxisDependency, the right axis, grid
        // lines and the legend are never drawn here, unlike the library.
        float yMin = axisLeft.getAxisMin(data.getYMin()), yMax = axisLeft.getAxisMax(data.getYMax());
        if (yMax <= yMin) yMax = yMin + 1;
        float sx = (right - left) / (xMax - xMin), sy = (bottom - top) / (yMax - yMin);

        paint.setStyle(Paint.Style.FILL);
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label(yMax), left - 4 * d, top + 10 * d, paint);
            canvas.drawText(label(yMin), left - 4 * d, bottom, paint);
        }
        // Only the first and last visible slot get a label, always at the bottom; the library
        // spaces labels along the axis at its set position.
        if (xAxis.isEnabled()) {
            List<String> xs = data.getXVals();
            paint.setColor(xAxis.getTextColor());
            paint.setTextAlign(Paint.Align.LEFT);
            int first = (int) Math.ceil(xMin), last = (int) xMax;
            canvas.drawText(first < xs.size() ? xs.get(first) : String.valueOf(first), left, getHeight() - 6 * d, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(last < xs.size() ? xs.get(last) : String.valueOf(last), right, getHeight() - 6 * d, paint);
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (ILineDataSet set : data.getDataSets()) {
            int n = set.getEntryCount();
            if (n == 0) continue;
            float[] pts = new float[2 * n];
            Path line = new Path();
            for (int i = 0; i < n; i++) {
                pts[2 * i] = left + (set.getEntryForIndex(i).getXIndex() - xMin) * sx;
                pts[2 * i + 1] = bottom - (set.getEntryForIndex(i).getVal() - yMin) * sy;
                if (i == 0) line.moveTo(pts[0], pts[1]);
                else line.lineTo(pts[2 * i], pts[2 * i + 1]);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(pts[2 * n - 2], bottom);
                fill.lineTo(pts[0], bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * d);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < n; i++) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(pts[2 * i], pts[2 * i + 1], set.getCircleSize() * d, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(set.getCircleColorHole());
                    canvas.drawCircle(pts[2 * i], pts[2 * i + 1], set.getCircleSize() * d / 2, paint);
                }
            }
        }
        canvas.restore();
    }

    private static String label(float v) {
        return v == (int) v ? String.valueOf((int) v) : String.format("%.1f", v);
    }
}
