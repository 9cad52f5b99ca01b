/*
 * Draws a battery icon whose fill level and color follow a percentage. onMeasure caches the size,
 * and drawBattery derives each shape from it: a white outline, a fill scaled by power, and a
 * terminal nub on the right. setPower clamps the value and invalidates, so the next onDraw
 * repaints with it.
 */
package com.qualerex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
    /**
     * Percent from 0 to 100; setPower maps any value outside that range to 100.
     */
    private int power = 5;
    private int width;
    private int height;
    Paint paint = new Paint();

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBattery(canvas);
    }

    private void drawBattery(Canvas canvas) {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke is a twentieth of the width, so width 200 gives stroke 10. The outline is inset
        // by half of that so the whole stroke stays inside the view.
        float stroke = ((float)width) / 20;
        float strokeHalf = stroke / 2;
        paint.setStrokeWidth(stroke);
        RectF rect = new RectF(strokeHalf, strokeHalf, width - stroke - strokeHalf, height - strokeHalf);
        canvas.drawRect(rect, paint);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        // The fill runs from the outline's inner left edge (stroke) to its inner right edge
        // (width - 2 * stroke) at full power. Width 200, stroke 10 and power 50 give
        // right = 10 + 170 * 50 / 100 = 95.
        float right = stroke + (width - (3 * stroke)) * power / 100;
        RectF rectPower = new RectF(stroke, stroke, right, height - stroke);
        // Red below 20, blue from 20 to 49, green from 50 up.
        if (power < 20)
            paint.setColor(Color.RED);
        if (power >= 20 && power < 50)
            paint.setColor(Color.BLUE);
        if (power >= 50)
            paint.setColor(Color.GREEN);
        canvas.drawRect(rectPower, paint);
        // The nub spans the last stroke-width of the view and the middle half of its height, to
        // the right of the outline.
        RectF rectEnd = new RectF(width - stroke, height * 0.25f, width, height * 0.75f);
        paint.setColor(Color.WHITE);
        canvas.drawRect(rectEnd, paint);
    }

    public void setPower(int power) {
        this.power = power;
        if (this.power < 0 || this.power > 100)
            this.power = 100;
        invalidate();
    }
}
