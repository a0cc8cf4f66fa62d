// Stand-in for MPAndroidChart's XAxis (the library is not served here): where the x labels go
// and how they read.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private IndexAxisValueFormatter valueFormatter;
    private float textSize;
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setValueFormatter(IndexAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
