/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by any registry):
 * the chart's legend: when enabled, the chart draws each labelled data set's colour and label
 * below the data.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
