/*
 * Logs in a fresh user, stores one run on the server and opens MyLevelActivity. Once its list has
 * rows, the test checks that only the second row carries the current-level mark and that its medal
 * text names the 10 km run.
 */
package com.zalvavex.phone.run.weight;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.activity.MyLevelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {

    @Test
    public void theLevelTableMarksTheLevelMyDistanceReached() {
        Backend.login();
        // One run record with distance 12000, the 12 km that the level check below rests on.
        Backend.call("record", "time", "90", "distance", "12000", "calorie", "800");
        MyLevelActivity activity = Robolectric.buildActivity(MyLevelActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The rows come from the server, so the test waits until the adapter has any.
        Wait.until(() -> list.getAdapter().getCount() > 0);

        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built with a null convertView, so every check reads a freshly made view.
            View row = rows.getView(i, null, list);
            // 12 km reaches the second level of the table (10 km)
            assertEquals("row " + i, i == 1 ? View.VISIBLE : View.INVISIBLE,
                    row.findViewById(R.id.current_level_image).getVisibility());
        }
        View second = rows.getView(1, null, list);
        assertEquals("Completed10 km run", ((TextView) second.findViewById(R.id.medal_content_lab)).getText().toString());
    }
}
