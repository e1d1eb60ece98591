/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by any registry):
 * a y axis (the chart has a left and a right one) and its label count.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private int mLabelCount = 6;
    private boolean mForceLabels = false;

    /** count labels; force spaces them evenly from the lowest to the highest value. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }
}
