// Stand-in for MPAndroidChart's BarChart (the library is not served here): keeps the data it is
// given and draws it as plain bars with the renderer's paint. It draws no axes, labels, grid,
// legend or description, and has no gestures.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.renderer.BarChartRenderer;

import java.util.List;

public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final BarChartRenderer renderer = new BarChartRenderer();
    private BarData data;
    private float extraTopOffset;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public BarChartRenderer getRenderer() {
        return renderer;
    }

    // In dp, above the bars.
    public void setExtraTopOffset(float extraTopOffset) {
        this.extraTopOffset = extraTopOffset;
    }

    // The settings below change nothing in this stand-in's drawing.
    public void setDescription(String description) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet().getEntries().isEmpty()) {
            return;
        }
        List<BarEntry> entries = data.getDataSet().getEntries();
        float max = 0;
        for (BarEntry entry : entries) {
            max = Math.max(max, entry.getY());
        }
        if (max <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop() + extraTopOffset * getResources().getDisplayMetrics().density;
        float bottom = getHeight() - getPaddingBottom();
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) entries.size();
        Paint paint = renderer.getPaintRender();
        // Every bar takes the first colour, whereas MPAndroidChart cycles through the set's
        // colours by entry.
        paint.setColor(data.getDataSet().getColors()[0]);
        for (BarEntry entry : entries) {
            float centre = left + (entry.getX() + 0.5f) * step;
            float half = data.getBarWidth() * step / 2;
            // Heights scale to the largest y, so y values 2 and 4 fill half and all of the height;
            // negative values get none, whereas the library draws them below zero.
            float height = (bottom - top) * Math.max(0, entry.getY()) / max;
            canvas.drawRect(centre - half, bottom - height, centre + half, bottom, paint);
        }
    }
}
