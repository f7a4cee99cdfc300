package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend: keeps the position and spacing the app sets. The stand-in
 * chart draws no legend.
 */
public class Legend {

    public enum LegendPosition {
        BELOW_CHART_CENTER
    }

    private LegendPosition position = LegendPosition.BELOW_CHART_CENTER;
    private float xEntrySpace;
    private float yEntrySpace;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
        yEntrySpace = space;
    }
}
