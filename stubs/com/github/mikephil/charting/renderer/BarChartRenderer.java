// Stand-in for MPAndroidChart's bar renderer (the library is not served here): holds the paint
// the bars are drawn with.
package com.github.mikephil.charting.renderer;

import android.graphics.Paint;

public class BarChartRenderer {

    private final Paint paintRender = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Paint getPaintRender() {
        return paintRender;
    }
}
