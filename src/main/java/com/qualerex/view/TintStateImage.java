/*
 * Tints an ImageView by its drawable state, using the color list from the state_colors attribute.
 * On each state change it applies the color for the current state with SRC_IN, which keeps the
 * drawable's alpha shape and replaces its colors, falling back to gray when no state entry
 * matches. A list that is not stateful is never applied.
 */
package com.qualerex.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sunflower.eachine.R;

/**
 * This class provide ability to set different color to ImageView when different states.
 */
public class TintStateImage extends ImageView {
    private ColorStateList tintColors;

    public TintStateImage(Context context) {
        this(context, null);
    }

    public TintStateImage(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public TintStateImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TintStateImage);
        tintColors = array.getColorStateList(R.styleable.TintStateImage_state_colors);
        array.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintColors != null && tintColors.isStateful()) {
            super.setColorFilter(tintColors.getColorForState(getDrawableState(), Color.GRAY), PorterDuff.Mode.SRC_IN);
        }
    }
}
