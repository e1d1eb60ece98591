/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by any registry):
 * the base of the charts: a plain View that holds the data, axes, legend, description and gesture
 * settings the app gives it, and draws the data plainly in onDraw (scaled to fit the view, no
 * axes, no gestures, no animation).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.text.DecimalFormat;

public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    private Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDrawGridBackground = false;

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mValueFormat = new DecimalFormat("#,##0.#");

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the data to show and redraws. */
    public void setData(T data) {
        mData = data;
        invalidate();
    }

    /** Drops the data and redraws empty. */
    public void clear() {
        mData = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** The plain chart does not animate: it redraws with the full data at once. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] range = range();
        if (range == null) {
            return;
        }
        float offset = dp(10);
        RectF content = new RectF(getPaddingLeft() + offset, getPaddingTop() + offset,
                getWidth() - getPaddingRight() - offset, getHeight() - getPaddingBottom() - offset);
        if (mLegend.isEnabled()) {
            content.bottom -= dp(16);
        }
        if (mData.isDrawValuesEnabled()) {
            reserveValueSpace(content, dp(mData.getValueTextSize()), range[2], range[3]);
        }
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mPaint);
        }
        drawData(canvas, content, range[0], range[1], range[2], range[3]);
        if (mLegend.isEnabled()) {
            drawLegend(canvas, content);
        }
        if (mDescription != null && mDescription.isEnabled() && mDescription.getText() != null
                && !mDescription.getText().isEmpty()) {
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(dp(8));
            mTextPaint.setTypeface(null);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - getPaddingRight() - dp(4),
                    getHeight() - getPaddingBottom() - dp(4), mTextPaint);
        }
    }

    /**
     * Draws the entries into content, which spans x from xMin to xMax and y from yMin to yMax
     * (the y range always includes 0).
     */
    protected abstract void drawData(Canvas canvas, RectF content, float xMin, float xMax, float yMin, float yMax);

    /**
     * Shrinks content so the values written past the ends of the data fit in the view: by default
     * a text line above (and, with negative values, below) the data.
     */
    protected void reserveValueSpace(RectF content, float textSize, float yMin, float yMax) {
        content.top += textSize;
        if (yMin < 0) {
            content.bottom -= textSize;
        }
    }

    /** The text drawValue writes for value. */
    protected String formatValue(float value) {
        return mValueFormat.format(value);
    }

    /** Writes value at (x, y) in the data's value text style, when the data draws values. */
    protected void drawValue(Canvas canvas, float value, float x, float y, Paint.Align align) {
        if (!mData.isDrawValuesEnabled()) {
            return;
        }
        mTextPaint.setColor(mData.getValueTextColor());
        mTextPaint.setTextSize(dp(mData.getValueTextSize()));
        mTextPaint.setTypeface(mData.getValueTypeface());
        mTextPaint.setTextAlign(align);
        canvas.drawText(formatValue(value), x, y, mTextPaint);
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** {xMin, xMax, yMin, yMax} over all entries, or null when there are none. */
    private float[] range() {
        if (mData == null) {
            return null;
        }
        float[] range = null;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (range == null) {
                    range = new float[]{e.getX(), e.getX(), Math.min(0f, e.getY()), Math.max(0f, e.getY())};
                }
                range[0] = Math.min(range[0], e.getX());
                range[1] = Math.max(range[1], e.getX());
                range[2] = Math.min(range[2], e.getY());
                range[3] = Math.max(range[3], e.getY());
            }
        }
        if (range != null && range[3] == range[2]) {
            range[3] = range[2] + 1f;
        }
        return range;
    }

    /** One coloured square and label per data set that has a label, along the bottom. */
    private void drawLegend(Canvas canvas, RectF content) {
        float x = content.left;
        float y = content.bottom + dp(12);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(dp(10));
        mTextPaint.setTypeface(null);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setStyle(Paint.Style.FILL);
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getLabel() == null || set.getLabel().isEmpty()) {
                continue;
            }
            mPaint.setColor(set.getColor(0));
            canvas.drawRect(x, y - dp(8), x + dp(8), y, mPaint);
            x += dp(12);
            canvas.drawText(set.getLabel(), x, y, mTextPaint);
            x += mTextPaint.measureText(set.getLabel()) + dp(12);
        }
    }
}
