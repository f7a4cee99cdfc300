package com.github.mikephil.charting.highlight;

/**
 * Stand-in for MPAndroidChart's Highlight: names a selected value. The app only receives it in
 * OnChartValueSelectedListener and clears highlights with null, so it carries nothing.
 */
public class Highlight {
}
