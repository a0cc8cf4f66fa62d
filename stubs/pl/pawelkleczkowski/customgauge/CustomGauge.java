// Stand-in for pl.pawelkleczkowski.customgauge.CustomGauge (the library is not served here): a
// round gauge that keeps a value out of an end value and draws it as an arc over a track.
package pl.pawelkleczkowski.customgauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class CustomGauge extends View {

    // The arc opens at the bottom: it starts at 135 degrees and sweeps 270.
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int value = 0;
    // Layouts here give only android: attributes, so the end value is the one the screens use.
    private int endValue = 10000;
    private int strokeColor = Color.LTGRAY;
    // The value arc is green to blue by default, apart from the grey track and a light page.
    private int pointStartColor = Color.rgb(0x43, 0xA0, 0x47);
    private int pointEndColor = Color.rgb(0x1E, 0x88, 0xE5);

    public CustomGauge(Context context) {
        this(context, null);
    }

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10 * getResources().getDisplayMetrics().density);
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public int getEndValue() {
        return endValue;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setPointStartColor(int pointStartColor) {
        this.pointStartColor = pointStartColor;
        invalidate();
    }

    public void setPointEndColor(int pointEndColor) {
        this.pointEndColor = pointEndColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = paint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);

        paint.setShader(null);
        paint.setColor(strokeColor);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, paint);

        float share = Math.max(0f, Math.min(1f, value / (float) endValue));
        if (share > 0) {
            paint.setShader(new LinearGradient(oval.left, 0, oval.right, 0,
                    pointStartColor, pointEndColor, Shader.TileMode.CLAMP));
            canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * share, false, paint);
        }
    }
}
