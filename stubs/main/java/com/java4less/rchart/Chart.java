/*
 * Stand-in for the RChart library (com.java4less.rchart), a chart renderer no registry serves:
 * only the members CalendarActivity uses. ChartPanel draws the pie plainly (slices, border,
 * percentage labels); 3D, legends and titles are kept but not drawn.
 */
package com.java4less.rchart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

public class Chart {
	final PiePlotter plotter;
	final ArrayList<PieDataSerie> series = new ArrayList<PieDataSerie>();
	public int layout;
	public double topMargin;
	public double bottomMargin;
	int width;
	int height;

	public Chart(Title title, PiePlotter plotter, Object xAxis, Object yAxis) {
		this.plotter = plotter;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void addSerie(PieDataSerie serie) {
		series.add(serie);
	}

	/** Nothing updates this chart by itself. */
	public void stopUpdater() {
	}

	/** Draws each serie as a pie: one slice per value, in its fill colour. */
	public void paint(Canvas canvas) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float top = (float) (height * topMargin), bottom = (float) (height * (1 - bottomMargin));
		float r = Math.min(width, bottom - top) / 2f;
		RectF oval = new RectF(width / 2f - r, (top + bottom) / 2 - r, width / 2f + r, (top + bottom) / 2 + r);
		for (PieDataSerie serie : series) {
			double sum = 0;
			for (double v : serie.values) {
				sum += v;
			}
			if (sum <= 0) {
				continue;
			}
			float start = -90;
			for (int i = 0; i < serie.values.length; i++) {
				float sweep = (float) (serie.values[i] / sum * 360);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(serie.styles[i].color.getARGB());
				canvas.drawArc(oval, start, sweep, true, paint);
				if (plotter != null && plotter.border != null) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(plotter.border.width);
					paint.setColor(plotter.border.color.getARGB());
					canvas.drawArc(oval, start, sweep, true, paint);
				}
				if (sweep > 0 && plotter != null && "#PERCENTAGE#".equals(plotter.labelFormat)) {
					double mid = Math.toRadians(start + sweep / 2);
					float d = (float) (r * Math.min(serie.textDistanceToCenter, 0.9));
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(serie.valueColor == null ? 0xFF000000 : serie.valueColor.getARGB());
					paint.setTextSize(r / 5);
					paint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(Math.round(serie.values[i] / sum * 100) + "%", oval.centerX() + d * (float) Math.cos(mid),
							oval.centerY() + d * (float) Math.sin(mid), paint);
				}
				start += sweep;
			}
		}
	}
}
