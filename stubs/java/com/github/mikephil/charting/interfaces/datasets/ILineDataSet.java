/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by any registry):
 * a data set drawn as a line, with how to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {

    boolean isDrawFilledEnabled();

    boolean isDrawCirclesEnabled();

    /** Line width in dp. */
    float getLineWidth();

    /** Circle radius in dp. */
    float getCircleRadius();
}
