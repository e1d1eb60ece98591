/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by any registry):
 * a bar chart lying on its side: x runs from the bottom up and each bar grows to the right.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Values are written to the right of the bars (left for negative ones), so room is kept there. */
    @Override
    protected void reserveValueSpace(RectF content, float textSize, float yMin, float yMax) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setTypeface(mData.getValueTypeface());
        content.right -= paint.measureText(formatValue(yMax)) + dp(2);
        if (yMin < 0) {
            content.left += paint.measureText(formatValue(yMin)) + dp(2);
        }
    }

    @Override
    protected void drawBar(Canvas canvas, RectF content, float value, float xFrom, float xTo, float yFrom, float yTo) {
        float left = content.left + yFrom * content.width();
        float right = content.left + yTo * content.width();
        float top = content.bottom - xTo * content.height();
        float bottom = content.bottom - xFrom * content.height();
        canvas.drawRect(left, top, right, bottom, mPaint);
        float baseline = (top + bottom) / 2 + dp(4);
        if (value >= 0) {
            drawValue(canvas, value, right + dp(2), baseline, Paint.Align.LEFT);
        } else {
            drawValue(canvas, value, left - dp(2), baseline, Paint.Align.RIGHT);
        }
    }
}
