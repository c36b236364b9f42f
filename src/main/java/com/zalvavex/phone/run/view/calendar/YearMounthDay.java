/*
 * A plain bean whose year, mounth and day fields have getter and setter pairs; the fields start at
 * zero and nothing checks their ranges.
 */
package com.zalvavex.phone.run.view.calendar;

/**
 * A signed-in day; mounth is 1-based.
 */
public class YearMounthDay {
	private int year;
	private int mounth;
	private int day;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMounth() {
		return mounth;
	}

	public void setMounth(int mounth) {
		this.mounth = mounth;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}
}
