/*
 * Places four children by index over a video area held to 4:3 inside the layout's measured size.
 * onMeasure records the size and its ratio. onLayout then letterboxes child 0, pins children 1 and
 * 2 to the bottom-right of that area, and pins child 3 to its bottom-left. With fewer than four
 * children, getChildAt returns null and onLayout throws.
 */
package com.qualerex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A relative layout, but with aspect ratio 4:3 corresponding to video view.
 */
public class MyRelativeLayout extends RelativeLayout {
    private int mWidth;
    private int mHeight;
    private float aspectRatio;
    /**
     * Pixel gap between the icons and the video area's edges, and between the two right-hand
     * icons.
     */
    private final int margin = 15;

    public MyRelativeLayout(Context context) {
        super(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        aspectRatio = (float) mWidth / mHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View video = getChildAt(0);
        View iconConnect = getChildAt(1);
        int connectIconWidth = iconConnect.getMeasuredWidth();
        int connectIconHeight = iconConnect.getMeasuredHeight();

        View iconRecord = getChildAt(2);
        int recordIconWidth = iconRecord.getMeasuredWidth();
        int recordIconHeight = iconRecord.getMeasuredHeight();

        View wifiSignal = getChildAt(3);
        int signalWidth = wifiSignal.getMeasuredWidth();
        int signalHeight = wifiSignal.getMeasuredHeight();

        // A wider view keeps full height and centers the video horizontally. A 1200 by 600 view
        // gives videoWidth 800 and offsetX 200, so the video spans 200 to 1000 and the icons stay
        // inside that span.
        if (aspectRatio > 4.0f / 3) {
            float videoWidth = mHeight * 4 / 3.0f;
            float offsetX = (mWidth - videoWidth) / 2;
            video.layout((int) offsetX, 0, (int) (videoWidth + offsetX), mHeight);

            iconConnect.layout((int) (mWidth - offsetX - connectIconWidth - margin), mHeight - connectIconHeight - margin,
                    (int) (mWidth - offsetX - margin), mHeight - margin);
            // The record icon sits left of the connect icon, with one margin between them.
            iconRecord.layout((int) (mWidth - offsetX - connectIconWidth - recordIconWidth - 2 * margin),
                    mHeight - recordIconHeight - margin, (int) (mWidth - offsetX - connectIconWidth - 2 * margin), mHeight - margin);
            wifiSignal.layout((int) (offsetX + margin), mHeight - signalHeight - 5, (int) (signalWidth + offsetX + margin), mHeight - 5);
        } else {
            // Otherwise the width is kept: 600 by 600 gives videoHeight 450 and offsetY 75, so the
            // video spans 75 to 525 vertically.
            float videoHeight = mWidth * 3 / 4.0f;
            float offsetY = (mHeight - videoHeight) / 2;
            video.layout(0, (int) offsetY, mWidth, (int) (videoHeight + offsetY));

            iconConnect.layout(mWidth - connectIconWidth - margin, (int) (mHeight - offsetY - connectIconHeight - margin),
                    mWidth - margin, (int) (mHeight - offsetY - margin));
            iconRecord.layout(mWidth - connectIconWidth - recordIconWidth - margin - margin, (int) (mHeight - offsetY - recordIconHeight - margin),
                    mWidth - connectIconWidth - margin - margin, (int) (mHeight - offsetY - margin));
            wifiSignal.layout(margin, (int) (mHeight - offsetY - signalHeight - 5), signalWidth + margin, (int) (mHeight - offsetY - 5));
        }
    }
}
