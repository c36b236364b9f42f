/*
 * Shrinks and fades ViewPager pages by their distance from the centre and colours each page's
 * text. Pages within one page of centre get the middle colour, farther ones the side colour. Scale
 * and alpha each run from 0.6 at one page away to 1.0 at the centre, and setType can turn either
 * effect off.
 */
package com.zalvavex.phone.run.view.calendar;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;

public class ScaleAlphaPageTransformer implements ViewPager.PageTransformer {
    private int middle;
    private int side;

    /**
     * middle and side are colour ints passed straight to setTextColor.
     */
    public ScaleAlphaPageTransformer(int middle, int side) {
        this.middle = middle;
        this.side = side;
    }

    public static final float MAX_SCALE = 1.0f;
    public static final float MIN_SCALE = 0.6f;
    public static final float MAX_ALPHA = 1.0f;
    public static final float MIN_ALPHA = 0.6f;

    /**
     * 0-1-0
     * alpha-min-max-min-alpha
     */
    @Override
    public void transformPage(View view, float position) {
        // Each page must contain a TextView with id text, or setTextColor throws.
        TextView textView = (TextView) view.findViewById(R.id.text);

        float mPosition = 0;
        // Clamping keeps pages farther than one page away at the minimum scale and alpha.
        if (position < -1) { // [-Infinity,-1)
            position = -1;// This page is way off-screen to the left.
            textView.setTextColor(side);
        } else if (position > 1) { // (1,+Infinity]
            position = 1;// This page is way off-screen to the right.
            textView.setTextColor(side);
        } else {
            textView.setTextColor(middle);
        }
        // mPosition is 1 at the centre and 0 one page away; example: position -0.5 gives 0.5, so
        // scale and alpha are 0.6 + 0.4 * 0.5 = 0.8.
        if (position < 0) {
            mPosition = 1 + position;
        } else {
            mPosition = 1 - position;
        }

        if (scale) {
            float scaleFactor = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * mPosition;
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }

        if (alpha) {
            float alphaFactor = MIN_ALPHA + (MAX_ALPHA - MIN_ALPHA) * mPosition;
            view.setAlpha(alphaFactor);
        }
    }

    private boolean alpha = true;
    private boolean scale = true;

    public void setType(boolean alpha, boolean scale) {
        this.alpha = alpha;
        this.scale = scale;
    }
}
