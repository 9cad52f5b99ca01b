package com.qualerex.res.values;

import com.sunflower.eachine.R;

/**
 * The custom views' attribute sets, as declared in res/values/attrs.xml.
 */
public final class Attr {
    public static final class Styleable {
        /** 0 = max_x, 1 = max_y, 2 = line_color */
        public static final int[] CurveChartView = R.styleable.CurveChartView;
        /** 0 = state_colors */
        public static final int[] TintStateImage = R.styleable.TintStateImage;
    }
}
