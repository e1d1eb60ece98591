/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by any registry):
 * a line chart: each data set is a straight line through its entries in their order, in the set's
 * colour and line width, filled down to the bottom when the set asks for it, with a circle on
 * each entry when the set draws circles.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends Chart<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills from the line straight down to the bottom of the content area, in the set's first
     * colour at alpha 85. MPAndroidChart takes the fill colour and the fill limit from the set and
     * its fill formatter instead.
     */
    @Override
    protected void drawData(Canvas canvas, RectF content, float xMin, float xMax, float yMin, float yMax) {
        if (xMax == xMin) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }
        for (ILineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float[] xs = new float[count];
            float[] ys = new float[count];
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                xs[i] = content.left + (e.getX() - xMin) / (xMax - xMin) * content.width();
                ys[i] = content.bottom - (e.getY() - yMin) / (yMax - yMin) * content.height();
                if (i == 0) {
                    line.moveTo(xs[i], ys[i]);
                } else {
                    line.lineTo(xs[i], ys[i]);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(xs[count - 1], content.bottom);
                fill.lineTo(xs[0], content.bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor(0));
                mPaint.setAlpha(85);
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor(0));
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getColor(i));
                    canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()), mPaint);
                }
                drawValue(canvas, set.getEntryForIndex(i).getY(), xs[i], ys[i] - dp(5), Paint.Align.CENTER);
            }
        }
    }
}
