/*
 * Keeps the chart state set by setData or setEmpty and paints it in onDraw. There, xOf spreads
 * point indices across the width after a 30 dp left margin, and yOf maps values linearly between
 * grid steps. Touches go to the registered listener when there is one, and otherwise straight to
 * setPressX, which stores the x position that onDraw uses to pick a point.
 */
package com.zalvavex.phone.run.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalvavex.phone.run.R;

import java.util.ArrayList;

/**
 * Trend line of the weight (series 0) or BMI (series 1) records of a year (typeDate 0, one point
 * per month), a month (1, one per day) or a week (2, one per day). Four grid lines carry the given
 * values from top to bottom; a value of 0 is a day without a record and is not drawn. Touching the
 * chart reports the x position, and setPressX marks the point nearest to it with its value.
 */
public class GraphChartView extends View {
	/**
	 * The number of x slots drawn when there are no values, indexed by typeDate: 12 for a year, 30
	 * for a month, 7 for a week.
	 */
	private static final int[] EMPTY_POINTS = {12, 30, 7};

	public interface GraphChartViewPressX {
		void pressX(int pressX);
	}

	/**
	 * setData copies the caller's list into this one, so later changes to the caller's list do not
	 * show.
	 */
	private final ArrayList<Float> values = new ArrayList<Float>();
	/**
	 * onDraw needs at least four entries; the first two set the value per grid step in yOf.
	 */
	private float[] gridValues = new float[4];
	private float standardValue;
	private int typeDate;
	private int series;
	/**
	 * -1 means no point is marked.
	 */
	private int pressX = -1;
	private GraphChartViewPressX mGraphChartViewPressX;
	private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public GraphChartView(Context context) {
		this(context, null);
	}

	public GraphChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		gridPaint.setColor(getResources().getColor(R.color.theme_light_line_color));
		gridPaint.setStrokeWidth(density);
		linePaint.setStrokeWidth(2 * density);
		textPaint.setColor(getResources().getColor(R.color.ui_text_light));
		textPaint.setTextSize(10 * density);
	}

	public void setData(ArrayList<Float> values, int typeDate, int series, float[] gridValues, float standardValue) {
		this.values.clear();
		this.values.addAll(values);
		this.typeDate = typeDate;
		this.series = series;
		// The array is kept by reference, not copied.
		this.gridValues = gridValues;
		this.standardValue = standardValue;
		invalidate();
	}

	public void setEmpty(int type, float[] gridValues) {
		values.clear();
		typeDate = type;
		this.gridValues = gridValues;
		standardValue = 0;
		// setEmpty clears the mark while setData keeps it; series is left unchanged here.
		pressX = -1;
		invalidate();
	}

	public void setPressX(int pressX) {
		this.pressX = pressX;
		invalidate();
	}

	public void setmGraphChartViewPressX(GraphChartViewPressX listener) {
		mGraphChartViewPressX = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// DOWN and MOVE are consumed so the view keeps receiving the gesture; other actions get
		// View's default handling.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			if (mGraphChartViewPressX != null) {
				mGraphChartViewPressX.pressX((int) event.getX());
			} else {
				setPressX((int) event.getX());
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private int pointCount() {
		// typeDate is clamped to 0..2 before indexing, so any other value uses the year or week
		// count.
		return values.isEmpty() ? EMPTY_POINTS[Math.max(0, Math.min(2, typeDate))] : values.size();
	}

	private float left() {
		return 30 * density;
	}

	private float xOf(int index) {
		int n = pointCount();
		float width = getWidth() - left() - 10 * density;
		// A single point sits at mid-width; otherwise the first point is at the left margin and
		// the last 10 dp from the right edge. At width 400 px, density 1 and 13 points, the
		// spacing is 360 / 12 = 30.
		return n <= 1 ? left() + width / 2 : left() + width * index / (n - 1);
	}

	private float yOf(float value) {
		float top = 10 * density;
		float step = (getHeight() - 30 * density) / 3;
		// unit is the value per grid step, which assumes evenly spaced grid values; equal first
		// values put every point on the bottom line. With grid {80, 70, 60, 50}, height 330 px and
		// density 1, the step is 100 and a value of 65 lands at 10 + 1.5 * 100 = 160.
		float unit = gridValues[0] - gridValues[1];
		return unit == 0 ? top + 3 * step : top + (gridValues[0] - value) / unit * step;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn before layout or when the grid values are missing or too few.
		if (getWidth() == 0 || gridValues == null || gridValues.length < 4) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			float y = yOf(gridValues[i]);
			canvas.drawLine(left(), y, getWidth(), y, gridPaint);
			canvas.drawText(String.valueOf(gridValues[i]), 0, y, textPaint);
		}
		int n = pointCount();
		for (int i = 0; i < n; i++) {
			// label every point of a week, every month of a year, every fifth day of a month
			if (typeDate != 1 || i % 5 == 0) {
				canvas.drawText(String.valueOf(i + 1), xOf(i), getHeight() - 4 * density, textPaint);
			}
		}
		linePaint.setColor(getResources().getColor(series == 0 ? R.color.theme_blue_color : R.color.theme_btn_enable_color));
		// The standard line is dashed; the path effect is cleared afterwards so the data line
		// stays solid.
		if (standardValue > 0) {
			linePaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));
			canvas.drawLine(left(), yOf(standardValue), getWidth(), yOf(standardValue), linePaint);
			linePaint.setPathEffect(null);
		}
		int last = -1;
		for (int i = 0; i < values.size(); i++) {
			// Values of zero or less are skipped, so the line joins the nearest recorded points on
			// both sides of a gap.
			if (values.get(i) <= 0) {
				continue;
			}
			if (last >= 0) {
				canvas.drawLine(xOf(last), yOf(values.get(last)), xOf(i), yOf(values.get(i)), linePaint);
			}
			canvas.drawCircle(xOf(i), yOf(values.get(i)), 3 * density, linePaint);
			last = i;
		}
		if (pressX >= 0 && !values.isEmpty()) {
			// Rounds the touch offset to the nearest slot by dividing by the spacing of the first
			// two slots, floored at 1 for the one-slot case. With margin 30, spacing 30 and pressX
			// 100, 70 / 30 rounds to 2; the result is then clamped to the range of values.
			int nearest = Math.round((pressX - left()) / Math.max(1f, xOf(1) - xOf(0)));
			nearest = Math.max(0, Math.min(values.size() - 1, nearest));
			float x = xOf(nearest);
			canvas.drawLine(x, 0, x, getHeight() - 20 * density, linePaint);
			// A day without a record still gets the vertical line but no value label.
			if (values.get(nearest) > 0) {
				canvas.drawText(String.valueOf(values.get(nearest)), x + 4 * density, 12 * density, textPaint);
			}
		}
	}
}
