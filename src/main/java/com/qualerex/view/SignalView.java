/*
 * Draws a wedge-shaped signal meter. The background is a right triangle rising from bottom-left to
 * top-right, and over it a similar white triangle reaches from the left edge to the signal
 * percentage. onMeasure rebuilds the background for the new size, while onDraw rebuilds the signal
 * shape from the current value on each draw.
 */
package com.qualerex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A signal intensity indicator like android os wifi signal icon.
 */
public class SignalView extends View {
    private int mWidth;
    private int mHeight;
    private Paint paint;
    private Path signalPath;
    private int signal = 0;
    private Path backgroundPath;

    public SignalView(Context context) {
        super(context);
        initPaths();
    }

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaths();
    }

    private void initPaths() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        signalPath = new Path();
        backgroundPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        backgroundPath.reset();
        backgroundPath.moveTo(0, mHeight);
        backgroundPath.lineTo(mWidth, 0);
        backgroundPath.lineTo(mWidth, mHeight);
        backgroundPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        signalPath.reset();

        paint.setColor(Color.parseColor("#66ffffff"));
        canvas.drawPath(backgroundPath, paint);

        signalPath.moveTo(0, mHeight);
        // The tip lies on the background's hypotenuse: a 40 by 30 view at signal 50 gives x 20 and
        // a rise of 30 / 40 * 20 = 15, so the tip is at (20, 15).
        float positionX = (float)signal / 100 * mWidth;
        double positionY = (double)mHeight / mWidth * positionX;
        signalPath.lineTo(positionX, (float)(mHeight - positionY));
        signalPath.lineTo(positionX, mHeight);
        signalPath.close();

        paint.setColor(Color.WHITE);
        canvas.drawPath(signalPath, paint);
    }

    public void setSignal(int signal) {
        this.signal = signal;
        // Values outside 0 to 100 show as full.
        if (this.signal < 0 || this.signal > 100)
            this.signal = 100;
        invalidate();
    }
}
