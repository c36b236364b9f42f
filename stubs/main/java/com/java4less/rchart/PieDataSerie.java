/*
 * Stand-in for the RChart library (com.java4less.rchart), a chart renderer no registry serves:
 * only the members CalendarActivity uses. ChartPanel draws the pie plainly (slices, border,
 * percentage labels); 3D, legends and titles are kept but not drawn.
 */
package com.java4less.rchart;

import com.java4less.rchart.gc.ChartColor;
import com.java4less.rchart.gc.ChartFont;

public class PieDataSerie {
	final double[] values;
	final FillStyle[] styles;
	public ChartFont valueFont;
	public ChartColor valueColor;
	/** Where the labels sit, as a share of the radius from the centre. */
	public double textDistanceToCenter = 0.6;

	public PieDataSerie(double[] values, FillStyle[] styles, boolean[] groups, String[] labels) {
		this.values = values;
		this.styles = styles;
	}
}
