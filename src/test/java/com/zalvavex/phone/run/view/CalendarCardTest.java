/*
 * Builds three CalendarCard views on one activity with one listener that logs each date click and
 * month change as a string. It then drives them through setNewDate, left and right slides and
 * synthetic taps. Each card is laid out at 700 by 600 so its grid cells are 100 pixels square,
 * which tap() relies on to hit a given column and row. The asserts compare the whole log, so both
 * the order and the count of callbacks matter.
 */
package com.zalvavex.phone.run.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalvavex.phone.run.view.calendar.CalendarCard;
import com.zalvavex.phone.run.view.calendar.CustomDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The calendar's month and day arithmetic, as the calendar screen drives its cards. */
@RunWith(RobolectricTestRunner.class)
public class CalendarCardTest {
	private final ArrayList<String> heard = new ArrayList<String>();
	private CalendarCard[] cards = new CalendarCard[3];

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarCard.OnCellClickListener listener = new CalendarCard.OnCellClickListener() {
			@Override
			public void clickDate(CustomDate date) {
				heard.add("click " + date.year + "-" + date.month + "-" + date.day);
			}

			@Override
			public void changeDate(CustomDate date) {
				heard.add("month " + date.year + "-" + date.month);
			}
		};
		for (int i = 0; i < cards.length; i++) {
			cards[i] = new CalendarCard(activity, listener);
			cards[i].layout(0, 0, 700, 600); // cells of 100 x 100
		}
	}

	private void tap(CalendarCard card, int col, int row) {
		long t = SystemClock.uptimeMillis();
		// Centre of the cell at that column and row, so the touch lands inside one cell.
		float x = col * 100 + 50, y = row * 100 + 50;
		card.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		card.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void slidingAnyCardMovesTheSharedMonthAcrossYearEnds() {
		cards[0].setNewDate(2020, 12, 31);
		// Card 1 was never given a date yet moves on from December 2020, so the month is shared
		// across cards; rightSlide goes a month forward and leftSlide a month back, rolling the
		// year at each end.
		cards[1].rightSlide(null);
		cards[2].leftSlide(null);
		cards[0].leftSlide(null);
		cards[0].leftSlide(null);
		assertEquals(Arrays.asList("month 2020-12", "month 2021-1", "month 2020-12", "month 2020-11", "month 2020-10"), heard);
	}

	@Test
	public void tapsGiveTheDayOfTheShownMonthOnly() {
		// February 2024 starts on a Thursday and, a leap year, ends on Thursday the 29th
		cards[0].setNewDate(2024, 2, 1);
		// Drops the "month 2024-2" entry that setNewDate logged.
		heard.clear();
		// Columns start on Sunday, so Thursday the 1st is column 4; the 29th is 28 days on, four
		// rows down in the same column.
		tap(cards[0], 4, 0);
		tap(cards[0], 3, 0); // 31 January
		tap(cards[0], 4, 4);
		tap(cards[0], 5, 4); // 1 March
		cards[1].rightSlide(null); // March 2024 starts on a Friday
		tap(cards[1], 5, 0);
		assertEquals(Arrays.asList("click 2024-2-1", "click 2024-2-29", "month 2024-3", "click 2024-3-1"), heard);
	}
}
