package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart's ViewPortHandler: the chart's drawing area, passed to a
 * ValueFormatter. The app's formatters ignore it, so it carries nothing.
 */
public class ViewPortHandler {
}
