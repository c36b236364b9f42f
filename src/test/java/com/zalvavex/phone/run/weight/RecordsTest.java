/*
 * Checks the run statistics screen, whose four pages hold day, week, month and year totals. Two
 * runs recorded today must be summed on the pages, each page's chart must pick its current period,
 * and the radio buttons must turn the pager. A recreated screen must show its periods again.
 * selected() draws a chart until its period label is filled and returns that label.
 */
package com.zalvavex.phone.run.weight;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.activity.MotionStatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Draws the page's chart until it has selected its middle period, as the screen does on show
     * (after the page's first load: a reload refills the chart's rows on a worker thread).
     */
    static String selected(View page) {
        View chart = page.findViewById(R.id.chartview);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        TextView label = (TextView) page.findViewById(R.id.time_lab);
        // Each pass draws the chart onto an offscreen bitmap, since drawing is what fills the
        // label; an empty label means no period is chosen yet, so the wait repeats.
        Wait.until(() -> {
            chart.draw(canvas);
            return label.getText().length() > 0;
        });
        return label.getText().toString();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void todaysRunsByDayWeekMonthAndYear() {
        Backend.login();
        Backend.call("record", "time", "20", "distance", "3760", "calorie", "250");
        Backend.call("record", "time", "10", "distance", "1000", "calorie", "60");
        MotionStatisticsActivity activity = Robolectric.buildActivity(MotionStatisticsActivity.class).setup().get();
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        // The pages come back in their order: 0 day, 1 week, 2 month, 3 year.
        View day = pages.get(0).getView(), week = pages.get(1).getView();
        LocalDate today = LocalDate.now(), monday = today.with(DayOfWeek.MONDAY);
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM.dd");

        assertEquals(today + " Completed:", selected(day));
        // Sums of both runs: 3760 + 1000 m gives "4.76" km, 20 + 10 minutes gives "30’", and 250 +
        // 60 calories gives "310".
        assertEquals("4.76", text(day, R.id.distance_lab));
        assertEquals("30’", text(day, R.id.time_long_lab));
        assertEquals("310", text(day, R.id.calorie_lab));
        // The week runs Monday to Sunday, each end written as month.day with two digits apiece.
        assertEquals(monday.format(md) + "-" + monday.plusDays(6).format(md) + " Completed:", selected(week));
        assertEquals("4.76", text(week, R.id.distance_lab));
        // The month label uses the English full month name.
        assertEquals(today.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " Completed:",
                selected(pages.get(2).getView()));
        assertEquals(today.getYear() + " Completed:", selected(pages.get(3).getView()));
        assertEquals("4.76", text(pages.get(3).getView(), R.id.distance_lab));

        activity.findViewById(R.id.month_radio_btn).performClick();
        // Month is the third page, index 2, and its button turns white once checked.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.main_container)).getCurrentItem());
        assertEquals(activity.getResources().getColor(R.color.white),
                ((TextView) activity.findViewById(R.id.month_radio_btn)).getCurrentTextColor());
        // Lets pending loads finish before the test ends.
        Wait.idle();
    }

    @Test
    public void aRecreatedScreenShowsEachPeriodAgain() {
        Backend.login();
        Backend.call("record", "time", "20", "distance", "3760", "calorie", "250");
        ActivityController<MotionStatisticsActivity> screen = Robolectric.buildActivity(MotionStatisticsActivity.class).setup();
        // The first load finishes before recreate; the pages are then read from the new activity,
        // whose year chart must select this year again.
        Wait.idle();
        screen.recreate();
        List<Fragment> pages = screen.get().getSupportFragmentManager().getFragments();
        assertEquals(LocalDate.now().getYear() + " Completed:", selected(pages.get(3).getView()));
    }
}
