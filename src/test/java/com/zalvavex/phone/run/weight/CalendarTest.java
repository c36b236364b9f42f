/*
 * Logs a fresh user in on the server, opens CalendarActivity and waits until its sign-in count
 * shows one day, which the screen reaches by signing in today as it opens. It then checks the
 * toast, the year.month header and that the statically held selected date is today. Last, it
 * checks that pressing sign-in again is refused and leaves the count unchanged.
 */
package com.zalvavex.phone.run.weight;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.activity.CalendarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void openingSignsInTodayOnceAndShowsTheSignedDays() {
        Backend.login();
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        TextView signed = (TextView) activity.findViewById(R.id.sign_in_days);
        Wait.until(() -> signed.getText().toString().equals("Signed in 1 day"));
        assertEquals("签到成功 Signed in", ShadowToast.getTextOfLatestToast());
        Calendar today = Calendar.getInstance();
        // The header is the year, a dot and the month with no leading zero.
        assertEquals(today.get(Calendar.YEAR) + "." + (today.get(Calendar.MONTH) + 1),
                ((TextView) activity.findViewById(R.id.calendar_date)).getText().toString());
        // the day selected on the card is today
        assertEquals(today.get(Calendar.YEAR), CalendarActivity.selectDate.year);
        assertEquals(today.get(Calendar.MONTH) + 1, CalendarActivity.selectDate.month);
        assertEquals(today.get(Calendar.DAY_OF_MONTH), CalendarActivity.selectDate.day);

        // A second sign-in on the same day must be refused, and the count must stay at one.
        activity.findViewById(R.id.button_sign).performClick();
        Wait.idle();
        assertEquals("Already signed in today", ShadowToast.getTextOfLatestToast());
        assertEquals("Signed in 1 day", signed.getText().toString());
    }
}
