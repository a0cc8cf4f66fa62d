// Stand-in for MPAndroidChart's YAxis (the library is not served here): a value axis with its
// lowest value.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private float axisMinimum;

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }
}
