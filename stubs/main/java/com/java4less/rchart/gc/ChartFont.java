/*
 * Stand-in for the RChart library (com.java4less.rchart), a chart renderer no registry serves:
 * only the members CalendarActivity uses. ChartPanel draws the pie plainly (slices, border,
 * percentage labels); 3D, legends and titles are kept but not drawn.
 */
package com.java4less.rchart.gc;

public class ChartFont {
	public static final int PLAIN = 0;

	final int size;

	ChartFont(int size) {
		this.size = size;
	}

	/** The size in points; 0 lets the chart choose. */
	public int getSize() {
		return size;
	}
}
