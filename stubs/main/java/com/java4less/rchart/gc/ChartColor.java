/*
 * Stand-in for the RChart library (com.java4less.rchart), a chart renderer no registry serves:
 * only the members CalendarActivity uses. ChartPanel draws the pie plainly (slices, border,
 * percentage labels); 3D, legends and titles are kept but not drawn.
 */
package com.java4less.rchart.gc;

public class ChartColor {
	public static final int BLACK = 0xFF000000;
	public static final int LIGHTGRAY = 0xFFD3D3D3;
	public static final int LIMEGREEN = 0xFF32CD32;
	public static final int BLUEVIOLET = 0xFF8A2BE2;
	public static final int CORAL = 0xFFFF7F50;
	public static final int GREENYELLOW = 0xFFADFF2F;
	public static final int SKYBLUE = 0xFF87CEEB;
	public static final int PINK = 0xFFFFC0CB;
	public static final int BORLYWOOD = 0xFFDEB887;
	public static final int FORESTGREEN = 0xFF228B22;
	public static final int GOLD = 0xFFFFD700;

	final int argb;

	ChartColor(int argb) {
		this.argb = argb;
	}

	public int getARGB() {
		return argb;
	}
}
