/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by any registry):
 * one bar. A bar given several values (setVals) stacks them, and its y is their sum.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private float[] mYVals;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    /** Sets the stacked values; y becomes their sum. */
    public void setVals(float[] vals) {
        mYVals = vals;
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) {
                sum += v;
            }
        }
        setY(sum);
    }

    /** The values given to setVals, or null for a bar made with a single y. */
    public float[] getYVals() {
        return mYVals;
    }
}
