/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by any registry):
 * the entries of one data set, its label and its colours (one per entry, repeated when there are
 * fewer colours than entries).
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    private static final int DEFAULT_COLOR = 0xFF3F7FBF;

    protected List<T> mEntries;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<>();

    public DataSet(List<T> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<T>();
        mLabel = label;
        mColors.add(DEFAULT_COLOR);
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public int getColor(int index) {
        return mColors.isEmpty() ? DEFAULT_COLOR : mColors.get(index % mColors.size());
    }

    @Override
    public String getLabel() {
        return mLabel;
    }
}
