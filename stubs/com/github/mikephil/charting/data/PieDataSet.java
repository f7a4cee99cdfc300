package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieDataSet: the entries of a pie chart, one slice each, with their
 * colours (slice i takes colour i, wrapping round) and the spacing settings the app passes in.
 */
public class PieDataSet {

    private final List<Entry> yVals;
    private final String label;
    private List<Integer> colors = new ArrayList<Integer>();
    private float sliceSpace;
    private float selectionShift;

    public PieDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public void setSliceSpace(float degrees) {
        sliceSpace = degrees;
    }

    public void setSelectionShift(float shift) {
        selectionShift = shift;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public int getEntryCount() {
        return yVals.size();
    }

    /** The colour of slice index; 0 (transparent) when no colours were given. */
    public int getColor(int index) {
        return colors.isEmpty() ? 0 : colors.get(index % colors.size());
    }
}
