/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by any registry):
 * a bar chart: each entry is a bar from 0 to its y, centred on its x, in its data set's colour for
 * that entry, with its value written above it when the data draws values.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends Chart<BarData> {

    /** Width of a bar in x units. */
    private static final float BAR_WIDTH = 0.85f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas, RectF content, float xMin, float xMax, float yMin, float yMax) {
        xMin -= 0.5f;
        xMax += 0.5f;
        mPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float xFrom = scale(e.getX() - BAR_WIDTH / 2, xMin, xMax);
                float xTo = scale(e.getX() + BAR_WIDTH / 2, xMin, xMax);
                float yFrom = scale(Math.min(0f, e.getY()), yMin, yMax);
                float yTo = scale(Math.max(0f, e.getY()), yMin, yMax);
                mPaint.setColor(set.getColor(i));
                drawBar(canvas, content, e.getY(), xFrom, xTo, yFrom, yTo);
            }
        }
    }

    /**
     * Draws one bar; the x and y bounds are fractions (0 to 1) of the content's width and height.
     * The value goes past the bar's far end.
     */
    protected void drawBar(Canvas canvas, RectF content, float value, float xFrom, float xTo, float yFrom, float yTo) {
        float left = content.left + xFrom * content.width();
        float right = content.left + xTo * content.width();
        float top = content.bottom - yTo * content.height();
        float bottom = content.bottom - yFrom * content.height();
        canvas.drawRect(left, top, right, bottom, mPaint);
        drawValue(canvas, value, (left + right) / 2, value >= 0 ? top - dp(2) : bottom + dp(10), Paint.Align.CENTER);
    }

    private static float scale(float value, float min, float max) {
        return (value - min) / (max - min);
    }
}
