package com.zalvavex.phone.run.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One month of the calendar as a grid of 6 weeks by 7 days, Sunday first. Days of the months
 * before and after show grey and cannot be chosen. Signed-in days get a dot. The cards of one pager
 * share the month shown: sliding any of them moves that month, redraws the card and reports the new
 * month through changeDate; tapping a day of the month reports it through clickDate.
 */
public class CalendarCard extends View {
	private static final int ROWS = 6;
	private static final int COLS = 7;

	/** The month shown, shared by the cards of the pager (day is the day chosen in it). */
	private static CustomDate showDate = today();
	private static ArrayList<YearMounthDay> signDays = new ArrayList<YearMounthDay>();

	private final OnCellClickListener listener;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downX, downY;

	public interface OnCellClickListener {
		void clickDate(CustomDate date);

		void changeDate(CustomDate date);
	}

	public CalendarCard(Context context, OnCellClickListener listener) {
		super(context);
		this.listener = listener;
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Shows the month of the given day (month 1-based) with that day chosen.
	 */
	public void setNewDate(int year, int month, int day) {
		showDate = new CustomDate(year, month, day);
		update();
	}

	/** Shows the next month. */
	public void rightSlide(ArrayList<YearMounthDay> list) {
		slide(1, list);
	}

	/** Shows the previous month. */
	public void leftSlide(ArrayList<YearMounthDay> list) {
		slide(-1, list);
	}

	/** Draws a dot on each signed-in day of the list. */
	public void updateDoint(ArrayList<YearMounthDay> list) {
		signDays = list == null ? new ArrayList<YearMounthDay>() : list;
		invalidate();
	}

	private void slide(int months, ArrayList<YearMounthDay> list) {
		int index = showDate.year * 12 + showDate.month - 1 + months;
		showDate = new CustomDate(index / 12, index % 12 + 1, 0);
		if (list != null) {
			signDays = list;
		}
		update();
	}

	private void update() {
		invalidate();
		if (listener != null) {
			listener.changeDate(new CustomDate(showDate.year, showDate.month, showDate.day));
		}
	}

	private static CustomDate today() {
		Calendar c = Calendar.getInstance();
		return new CustomDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	private static int daysInMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** Cells before day 1: 0 when the month starts on a Sunday. */
	private static int firstCell(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		return c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/** The day of the shown month in a cell, or 0 for a cell of another month. */
	private static int dayAt(int row, int col) {
		int day = row * COLS + col - firstCell(showDate.year, showDate.month) + 1;
		return day >= 1 && day <= daysInMonth(showDate.year, showDate.month) ? day : 0;
	}

	private boolean isSigned(int day) {
		for (YearMounthDay d : signDays) {
			if (d.getYear() == showDate.year && d.getMounth() == showDate.month && d.getDay() == day) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				float cellW = getWidth() / (float) COLS, cellH = getHeight() / (float) ROWS;
				if (cellW <= 0 || Math.abs(event.getX() - downX) > cellW / 2 || Math.abs(event.getY() - downY) > cellH / 2) {
					return true;
				}
				int col = Math.min(COLS - 1, (int) (event.getX() / cellW));
				int row = Math.min(ROWS - 1, (int) (event.getY() / cellH));
				int day = dayAt(row, col);
				if (day > 0) {
					showDate.day = day;
					invalidate();
					if (listener != null) {
						listener.clickDate(new CustomDate(showDate.year, showDate.month, day));
					}
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellW = getWidth() / (float) COLS, cellH = getHeight() / (float) ROWS;
		textPaint.setTextSize(Math.min(cellW, cellH) / 2.5f);
		CustomDate now = today();
		int first = firstCell(showDate.year, showDate.month);
		int days = daysInMonth(showDate.year, showDate.month);
		int daysBefore = daysInMonth(showDate.month == 1 ? showDate.year - 1 : showDate.year, showDate.month == 1 ? 12 : showDate.month - 1);
		for (int cell = 0; cell < ROWS * COLS; cell++) {
			float cx = (cell % COLS + 0.5f) * cellW, cy = (cell / COLS + 0.5f) * cellH;
			int day = cell - first + 1;
			String text;
			if (day < 1) {
				text = String.valueOf(daysBefore + day);
				textPaint.setColor(Color.LTGRAY);
			} else if (day > days) {
				text = String.valueOf(day - days);
				textPaint.setColor(Color.LTGRAY);
			} else {
				text = String.valueOf(day);
				textPaint.setColor(Color.WHITE);
				if (day == showDate.day) {
					markPaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
					canvas.drawCircle(cx, cy, Math.min(cellW, cellH) / 2.2f, markPaint);
				} else if (day == now.day && showDate.month == now.month && showDate.year == now.year) {
					textPaint.setColor(Color.rgb(0xFF, 0xB3, 0x00));
				}
				if (isSigned(day)) {
					markPaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
					canvas.drawCircle(cx, cy + cellH / 3, cellH / 14, markPaint);
				}
			}
			canvas.drawText(text, cx, cy + textPaint.getTextSize() / 3, textPaint);
		}
	}
}
