/*
 * Holds a year, month and day in public mutable fields, which the setters also write; nothing
 * checks the ranges.
 */
package com.zalvavex.phone.run.view.calendar;

/**
 * A day of the calendar; month is 1-based.
 */
public class CustomDate {
	public int year;
	public int month;
	public int day;

	/**
	 * Leaves all three fields at zero.
	 */
	public CustomDate() {
	}

	public CustomDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setDay(int day) {
		this.day = day;
	}
}
