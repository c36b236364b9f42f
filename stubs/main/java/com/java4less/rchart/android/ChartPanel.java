/*
 * Stand-in for the RChart library (com.java4less.rchart), a chart renderer no registry serves:
 * only the members CalendarActivity uses. ChartPanel draws the pie plainly (slices, border,
 * percentage labels); 3D, legends and titles are kept but not drawn.
 */
package com.java4less.rchart.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.java4less.rchart.Chart;

public class ChartPanel extends View {
	private Chart chart;

	public ChartPanel(Context context) {
		super(context);
	}

	public void setChart(Chart chart) {
		this.chart = chart;
		requestLayout();
		invalidate();
	}

	public Chart getChart() {
		return chart;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (chart == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(resolveSize(chart.getWidth(), widthMeasureSpec), resolveSize(chart.getHeight(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (chart != null) {
			chart.paint(canvas);
		}
	}
}
