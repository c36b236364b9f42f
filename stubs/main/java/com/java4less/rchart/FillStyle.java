/*
 * Stand-in for the RChart library (com.java4less.rchart), a chart renderer no registry serves:
 * only the members CalendarActivity uses. ChartPanel draws the pie plainly (slices, border,
 * percentage labels); 3D, legends and titles are kept but not drawn.
 */
package com.java4less.rchart;

import com.java4less.rchart.gc.ChartColor;

public class FillStyle {
	final ChartColor color;

	public FillStyle(ChartColor color) {
		this.color = color;
	}
}
