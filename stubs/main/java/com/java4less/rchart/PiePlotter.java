/*
 * Stand-in for the RChart library (com.java4less.rchart), a chart renderer no registry serves:
 * only the members CalendarActivity uses. ChartPanel draws the pie plainly (slices, border,
 * percentage labels); 3D, legends and titles are kept but not drawn.
 */
package com.java4less.rchart;

public class PiePlotter {
	public boolean effect3D;
	public LineStyle border;
	/** "#PERCENTAGE#" labels each slice with its share. */
	public String labelFormat;
	public double radiusModifier = 1;
	public int space;
	public int depth;
}
