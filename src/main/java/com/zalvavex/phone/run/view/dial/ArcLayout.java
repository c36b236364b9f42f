/*
 * Places numeric TextView labels around a circle for a dial. The first child stays where
 * RelativeLayout puts it; each later child is centred on a point found from its index, 10 degrees
 * apart, and rotated to match. The radius and centre come from the screen width and density, read
 * once at construction, not from the view's own size. Each label's box size depends on how many
 * digits its text has.
 */
package com.zalvavex.phone.run.view.dial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("NewApi")
public class ArcLayout extends RelativeLayout {
    /**
     * Screen metrics cached by init; onLayout derives the circle from width and density.
     */
    private float density = 0;
    private int width = 0;
    private int height = 0;

    public ArcLayout(Context context) {
        super(context);
        init();
    }

    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        density = dm.density; //返回屏幕像素密度（每个逻辑密度像素的像素点数）
        width = dm.widthPixels;
        height = dm.heightPixels;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int childCount = this.getChildCount();

        // Example at density 2 and width 1080: marginR 40, inner radius 540 - 64 - 10 = 466,
        // centre 540.
        int marginR = (int) (20 * density);
        double inr = width / 2 - 1.6*marginR - 5 * density;
        double outR = width / 2;

        // 从第二个子View开始，每隔10度沿圆弧排列
        for (int i = 1; i < childCount; i++) {
            View child = this.getChildAt(i);

            // Child 1 is at 0 degrees, child 2 at 10; a 37th child gets 360, which matches no
            // range in getXYByAntiAngle and lands at (0, 0).
            int angle = (i - 1) * 10;
            XYPoint xy = getXYByAntiAngle(angle, inr, outR);
            layoutChild(child, (int) xy.x, (int) xy.y);
            // Rotates by 360 minus the angle, e.g. 350 degrees for a label at 10.
            child.setRotation(360 - angle);
        }
    }

    /**
     * Every child after the first must be a TextView whose text parses as an int, else
     * ClassCastException or NumberFormatException. At density 2 a two-digit label gets half-width
     * 11 and half-height 15.
     */
    private void layoutChild(View child, int x, int y) {
        TextView lab = (TextView) child;
        int text = Integer.parseInt(lab.getText().toString());

        int width;
        int height;
        if (text < 10) {
            width = (int) (6 * density / 2);
            height = (int) (15 * density / 2);
        } else if (text < 100) {
            width = (int) (11 * density / 2);
            height = (int) (15 * density / 2);
        } else {
            width = (int) (18 * density / 2);
            height = (int) (15 * density / 2);
        }

        // The box is centred on (x, y).
        child.layout(x - width, y - height, x + width, y + height);

        lab.setGravity(Gravity.CENTER);
    }

    /**
     * Mutable holder for one computed centre point.
     */
    private class XYPoint {
        public float x;
        public float y;
    }

    /**
     * 根据角度计算圆上的坐标点
     */
    private XYPoint getXYByAntiAngle(double angle, double radius, double outR) {
        // Angle 0 is straight below the centre and turns anticlockwise on screen: 90 gives (outR +
        // radius, outR), to the right. Angles outside [0, 360) leave the point at (0, 0).
        XYPoint point = new XYPoint();

        if (angle >= 0 && angle < 90) {
            point.x = (float) (outR + radius * Math.sin(Math.toRadians(angle)));
            point.y = (float) (outR + radius * Math.cos(Math.toRadians(angle)));
        } else if (angle >= 90 && angle < 180) {
            point.x = (float) (outR + radius * Math.cos(Math
                    .toRadians(angle - 90)));
            point.y = (float) (outR - radius * Math.sin(Math
                    .toRadians(angle - 90)));
        } else if (angle >= 180 && angle < 270) {
            point.x = (float) (outR - radius * Math.sin(Math
                    .toRadians(angle - 180)));
            point.y = (float) (outR - radius * Math.cos(Math
                    .toRadians(angle - 180)));
        } else if (angle >= 270 && angle < 360) {
            point.x = (float) (outR - radius * Math.cos(Math
                    .toRadians(angle - 270)));
            point.y = (float) (outR + radius * Math.sin(Math
                    .toRadians(angle - 270)));
        }

        return point;
    }

    /**
     * Mirror of getXYByAntiAngle with x reflected: same start below the centre, but 90 gives (outR
     * - radius, outR), to the left, so it turns clockwise.
     */
    private XYPoint getXYByAngle(double angle, double radius, double outR) {
        XYPoint point = new XYPoint();

        if (angle >= 0 && angle < 90) {
            point.x = (float) (outR - radius * Math.sin(Math.toRadians(angle)));
            point.y = (float) (outR + radius * Math.cos(Math.toRadians(angle)));
        } else if (angle >= 90 && angle < 180) {
            point.x = (float) (outR - radius * Math.cos(Math
                    .toRadians(angle - 90)));
            point.y = (float) (outR - radius * Math.sin(Math
                    .toRadians(angle - 90)));
        } else if (angle >= 180 && angle < 270) {
            point.x = (float) (outR + radius * Math.sin(Math
                    .toRadians(angle - 180)));
            point.y = (float) (outR - radius * Math.cos(Math
                    .toRadians(angle - 180)));
        } else if (angle >= 270 && angle < 360) {
            point.x = (float) (outR + radius * Math.cos(Math
                    .toRadians(angle - 270)));
            point.y = (float) (outR + radius * Math.sin(Math
                    .toRadians(angle - 270)));
        }

        return point;
    }

    /**
     * Per-child layout information associated with ArcLayout.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * Each constructor only forwards to MarginLayoutParams; onLayout does not read these
         * params.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}
