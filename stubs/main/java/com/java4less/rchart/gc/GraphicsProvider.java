/*
 * Stand-in for the RChart library (com.java4less.rchart), a chart renderer no registry serves:
 * only the members CalendarActivity uses. ChartPanel draws the pie plainly (slices, border,
 * percentage labels); 3D, legends and titles are kept but not drawn.
 */
package com.java4less.rchart.gc;

public class GraphicsProvider {

	public static ChartColor getColor(int argb) {
		return new ChartColor(argb);
	}

	public static ChartFont getFont(String name, int style, int size) {
		return new ChartFont(size);
	}
}
