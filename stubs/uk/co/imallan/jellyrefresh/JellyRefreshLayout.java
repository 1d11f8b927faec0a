// Stand-in for JellyRefresh's JellyRefreshLayout: paints a jelly-shaped bulge in the pulled gap.
package uk.co.imallan.jellyrefresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class JellyRefreshLayout extends PullToRefreshLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public JellyRefreshLayout(Context context) {
        this(context, null);
    }

    public JellyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A fixed colour; jellyColor from XML is not read.
        paint.setColor(0xFF2196F3);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (pull > 0) {
            // Straight sides to half the gap, then a curve whose middle just meets the content.
            path.reset();
            path.moveTo(0, 0);
            path.lineTo(getWidth(), 0);
            path.lineTo(getWidth(), pull / 2);
            path.quadTo(getWidth() / 2f, pull * 3 / 2, 0, pull / 2);
            path.close();
            canvas.drawPath(path, paint);
        }
        super.dispatchDraw(canvas);
    }
}
