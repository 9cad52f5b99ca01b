/*
 * Plots a running curve of data points scaled into the view, with a vertical ruler at the newest
 * point and a gradient fill under the curve. addPoint scales each point, appends a quadratic
 * segment to a shared path and invalidates. onDraw then draws the ruler, the fill and the path in
 * that order, so the line sits on top of the shading. reset restarts the path at the bottom-left
 * corner using the height from onMeasure, so it gives a useful start only after the view has been
 * measured.
 */
package com.qualerex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.sunflower.eachine.R;

import java.util.ArrayList;

/**
 * A curve chart view like cardiogram in hospital.
 */
public class CurveChartView extends View {
    private Context mContext;

    private int mWidth;
    private int mHeight;

    /**
     * Data-space extents. scalePoint divides by them, so the styled attributes max_x and max_y set
     * the value that reaches the right and top edges.
     */
    private int maxX = 100;
    private int maxY = 100;
    private int lineColor = Color.parseColor("#ff5500");

    private Paint linePaint;
    private Paint fillPaint;
    private Path curvePath;
    private Point currentPoint;
    private Point previousPoint;

    /**
     * Y of the fill's lower edge and the gradient's end; onMeasure sets it to the view's bottom.
     */
    int baseline;

    public CurveChartView(Context context) {
        this(context, null);
    }

    public CurveChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        readAttributes(attrs);
        initPaints();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray array = mContext.obtainStyledAttributes(attrs, R.styleable.CurveChartView);

        maxX = array.getInteger(R.styleable.CurveChartView_max_x, 100);
        maxY = array.getInteger(R.styleable.CurveChartView_max_y, 100);
        lineColor = array.getColor(R.styleable.CurveChartView_line_color, Color.parseColor("#ff5500"));
        array.recycle();

        curvePath = new Path();
        // The constructor runs before measuring, when width and height are still 0, so both points
        // scale to (0, 0).
        previousPoint = scalePoint(new Point(0, 0));
        currentPoint = scalePoint(new Point(0, 0));
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(3f);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setDither(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        baseline = mHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //draw the current position ruler
        canvas.drawLine(currentPoint.x, 0, currentPoint.x, mHeight, linePaint);
        //draw the shade of the path
        drawFill(canvas, curvePath);
        //draw the curve
        canvas.drawPath(curvePath, linePaint);
    }

    /**
     * Scales the given point in place and returns that same object, so the caller's point is
     * changed. With maxX and maxY 100 and a 400 by 200 view, (25, 50) becomes (100, 200 - 100) =
     * (100, 100). Y is flipped so that larger values rise.
     */
    private Point scalePoint(Point point) {
        point.set((int) (point.x / (float) maxX * mWidth), (int) (mHeight - point.y / (float) maxY * mHeight));
        return point;
    }

    /**
     * reset the curve drawing to (0, viewHeight)
     */
    public void reset() {
        curvePath.reset();
        curvePath.moveTo(0, mHeight);
        currentPoint.set(0, mHeight);
    }

    public void addPoint(Point point) {
        previousPoint = currentPoint;
        currentPoint = scalePoint(point);
        // the previous point is the control point, the current one is the end point
        curvePath.quadTo(previousPoint.x, previousPoint.y, currentPoint.x, currentPoint.y);
        invalidate();
    }

    /**
     * Moves the ruler without adding a segment; the next addPoint uses this point as its control
     * point.
     */
    public void updateCurrentPoint(Point point) {
        currentPoint = scalePoint(point);
        invalidate();
    }

    private void drawFill(Canvas canvas, Path path) {
        // Samples the path once per unit of length, so the fill follows the curved segments rather
        // than their control points.
        PathMeasure pathMeasure = new PathMeasure(path, false);
        ArrayList<Point> pointArray = new ArrayList<>();

        //every pixel in the curve path
        for (int i = 0, size = (int) pathMeasure.getLength(); i < size; i++) {
            float[] pos = new float[2];
            pathMeasure.getPosTan(i, pos, null);
            Point point = new Point();
            point.x = (int) pos[0];
            point.y = (int) pos[1];
            pointArray.add(point);
        }

        //if path is not moved even just the start point, do not fill.
        if (pointArray.size() != 0) {
            Path fillPath = new Path();
            // The fill polygon drops from the first sample to the baseline, traces the samples and
            // drops back, closing along the baseline when filled.
            fillPath.moveTo(pointArray.get(0).x, baseline);
            //construct the drop shadow path.
            for (int i = 0; i < pointArray.size(); i++) {
                fillPath.lineTo(pointArray.get(i).x, pointArray.get(i).y);
            }
            fillPath.lineTo(pointArray.get(pointArray.size() - 1).x, baseline);
            fillPath.setFillType(Path.FillType.WINDING);

            //set the color of the shader. from top to bottom the color fade.
            int topColor = Color.parseColor("#faf602");
            int bottomColor = Color.parseColor("#88f6f7ac");

            // linear gradient from the top to the bottom
            LinearGradient shader = new LinearGradient(0, 0, 0, baseline, topColor, bottomColor, Shader.TileMode.CLAMP);
            fillPaint.setShader(shader);
            canvas.drawPath(fillPath, fillPaint);

            canvas.save();
        }
    }
}
