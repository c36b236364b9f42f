/*
 * Stand-in for the RChart library (com.java4less.rchart), a chart renderer no registry serves:
 * only the members CalendarActivity uses. ChartPanel draws the pie plainly (slices, border,
 * percentage labels); 3D, legends and titles are kept but not drawn.
 */
package com.java4less.rchart;

public class Title {
	final String text;

	public Title(String text) {
		this.text = text;
	}
}
