/*
 * Checks the weight history screen, whose three pages cover a week, a month and a year, over two
 * weights recorded today for a user 170 cm tall. Each page shows its date range with bottom, top
 * and best weight labels. Back and right buttons move the range, and the right one is hidden on
 * the current period. A recreated screen must keep each page's range.
 */
package com.zalvavex.phone.run.weight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.activity.MenuWeightHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class WeightHistoryTest {

    /**
     * Two-digit month and day, as in the week label.
     */
    private static final DateTimeFormatter MD = DateTimeFormatter.ofPattern("MM.dd");

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void weeksMonthsAndYearsWithTheirFiguresAndPaging() {
        Backend.login("height", "170");
        Backend.call("recordWeight", "weight", "70.0");
        Backend.call("recordWeight", "weight", "72.0");
        MenuWeightHistoryActivity activity = Robolectric.buildActivity(MenuWeightHistoryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // each page loads 100 ms after its view
        Wait.idle();
        View week = page(activity, 0), month = page(activity, 1), year = page(activity, 2);
        LocalDate today = LocalDate.now(), monday = today.with(DayOfWeek.MONDAY);

        assertEquals(monday.format(MD) + "-" + monday.plusDays(6).format(MD), text(week, R.id.date_lab));
        // Of 70.0 and 72.0, the bottom label shows the lower and the top label the higher.
        assertEquals("70.0kg", text(week, R.id.bottom_weight_lab));
        assertEquals("72.0kg", text(week, R.id.top_weight_lab));
        assertEquals("63.6kg", text(week, R.id.best_weight_lab));
        // Right is hidden on the current week, since there is no later week to move to.
        assertEquals(View.INVISIBLE, week.findViewById(R.id.right_btn).getVisibility());

        // the week before: no weights there
        week.findViewById(R.id.button_back).performClick();
        Wait.idle();
        LocalDate before = monday.minusWeeks(1);
        assertEquals(before.format(MD) + "-" + before.plusDays(6).format(MD), text(week, R.id.date_lab));
        assertEquals("0.0kg", text(week, R.id.bottom_weight_lab));
        // Once back a week, right shows again, and clicking it returns to the current week, where
        // it hides.
        assertEquals(View.VISIBLE, week.findViewById(R.id.right_btn).getVisibility());
        week.findViewById(R.id.right_btn).performClick();
        Wait.idle();
        assertEquals("70.0kg", text(week, R.id.bottom_weight_lab));
        assertEquals(View.INVISIBLE, week.findViewById(R.id.right_btn).getVisibility());

        // a month runs from its 1st to the 1st of the next, across the year's end too
        activity.findViewById(R.id.this_month_btn).performClick();
        // The 1st of next month; plusMonths carries December over into January of the next year.
        LocalDate next = today.withDayOfMonth(1).plusMonths(1);
        // Months are written without a leading zero, as getMonthValue gives them.
        assertEquals(today.getYear() + "." + today.getMonthValue() + "-" + next.getYear() + "." + next.getMonthValue(),
                text(month, R.id.date_lab));
        assertEquals("72.0kg", text(month, R.id.top_weight_lab));
        // Going back as many months as today's month number lands on December of last year, e.g.
        // three clicks from March; that range ends in January and holds no weight.
        for (int i = 0; i < today.getMonthValue(); i++) {
            month.findViewById(R.id.button_back).performClick();
        }
        Wait.idle();
        assertEquals((today.getYear() - 1) + ".12-" + today.getYear() + ".1", text(month, R.id.date_lab));
        assertEquals("0.0kg", text(month, R.id.top_weight_lab));

        activity.findViewById(R.id.whole_btn).performClick();
        // The year page runs from this year to the next.
        assertEquals(today.getYear() + "-" + (today.getYear() + 1), text(year, R.id.date_lab));
        assertEquals("72.0kg", text(year, R.id.top_weight_lab));
    }

    @Test
    public void aRecreatedHistoryKeepsEachPagesRange() {
        Backend.login("height", "170");
        ActivityController<MenuWeightHistoryActivity> history = Robolectric.buildActivity(MenuWeightHistoryActivity.class).setup();
        // Recreated straight after setup; the year page, read after the delayed load, must still
        // run from this year to the next.
        history.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Wait.idle();
        int year = LocalDate.now().getYear();
        assertEquals(year + "-" + (year + 1), text(page(history.get(), 2), R.id.date_lab));
    }

    private static View page(MenuWeightHistoryActivity activity, int index) {
        // getFragments lists the pages in the order the tests use: index 0 week, 1 month, 2 year.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(index);
        return fragment.getView();
    }
}
