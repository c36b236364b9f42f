/*
 * Drives the records tab inside a bare host activity, over one run of 3760 m and one weight of
 * 80.0 kg. It checks the day and week charts and that the week stays chosen across a reload from
 * the host. It also checks that the health report shows the latest weight once a new one is
 * recorded.
 */
package com.zalvavex.phone.run.weight;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.fragment.MenuDongTaiFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class RecordsTabTest {

    @Test
    public void theRecordsTabShowsTheRunHistoryAndTheLatestHealthReport() {
        Backend.login("height", "170");
        Backend.call("record", "time", "20", "distance", "3760", "calorie", "250");
        Backend.call("recordWeight", "weight", "80.0");
        // the tab as MainActivity shows it (page 3)
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MenuDongTaiFragment tab = new MenuDongTaiFragment();
        // commitNow adds the tab at once, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        View view = tab.getView();
        Wait.idle();

        assertEquals(LocalDate.now() + " Completed:", RecordsTest.selected(view));
        // 3760 m shows as "3.76" km.
        assertEquals("3.76", ((TextView) view.findViewById(R.id.distance_lab)).getText().toString());
        // the week chosen, a reload from the host keeps to the week
        view.findViewById(R.id.week_radio_btn).performClick();
        Wait.idle();
        // Reloads as the host would; the label is then emptied so that selected waits for the
        // chart to fill it again instead of reading the old text.
        tab.updateUI();
        ((TextView) view.findViewById(R.id.time_lab)).setText("");
        view.findViewById(R.id.back_to_).performClick();
        Wait.idle();
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM.dd");
        assertEquals(monday.format(md) + "-" + monday.plusDays(6).format(md) + " Completed:", RecordsTest.selected(view));

        view.findViewById(R.id.rb_mode_damping).performClick();
        Wait.idle();
        // The report mode hides the run history list.
        assertEquals(View.GONE, view.findViewById(R.id.l_history).getVisibility());
        assertEquals("80.0kg", ((TextView) view.findViewById(R.id.current_weight_lab)).getText().toString());

        Backend.call("recordWeight", "weight", "95.0");
        view.findViewById(R.id.rb_mode_scene).performClick();
        // Switching away and back reloads the report, which picks up the 95.0 kg recorded after
        // the first load.
        view.findViewById(R.id.rb_mode_damping).performClick();
        Wait.idle();
        assertEquals("95.0kg", ((TextView) view.findViewById(R.id.current_weight_lab)).getText().toString());
        // one BMI marker, at the new BMI
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.bmi_progress_layout)).getChildCount());
    }
}
