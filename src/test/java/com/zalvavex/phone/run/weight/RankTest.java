/*
 * Checks the ranking screen through Backend: one user records 3000 m and follows another who
 * recorded 8000 m, then opens the screen. The week page must rank both by distance, and a row must
 * open a profile. A second test destroys the screen while its requests hang, so their failure
 * arrives afterwards.
 */
package com.zalvavex.phone.run.weight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.activity.RankActivity;
import com.zalvavex.phone.run.net.Urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class RankTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void meAndWhomIFollowRankedByDistanceAndARowOpensTheProfile() {
        String friend = Backend.login("nickName", "Fast");
        Backend.call("record", "time", "40", "distance", "8000", "calorie", "500");
        Backend.login("nickName", "Me");
        Backend.call("record", "time", "20", "distance", "3000", "calorie", "200");
        Backend.call("addAttentionUser", "id", friend);

        RankActivity activity = Robolectric.buildActivity(RankActivity.class).setup().get();
        View week = activity.getSupportFragmentManager().getFragments().get(0).getView();
        ListView list = (ListView) week.findViewById(R.id.listview);
        // The list adapter wraps a header, so the wait counts the wrapped rows; two means both
        // users have loaded.
        Wait.until(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);

        // 3000 m against 8000 m puts Me second, with its distance shown as 3.00km.
        assertEquals("No. 2", text(week, R.id.my_index_lab));
        assertEquals("Me", text(week, R.id.nickname));
        assertEquals("3.00km", text(week, R.id.distance));
        ListAdapter rows = list.getAdapter();
        // Position 0 of the wrapping adapter is the header, so the ranked rows sit at positions 1
        // and 2.
        View first = rows.getView(1, null, list), second = rows.getView(2, null, list);
        assertEquals("1.", text(first, R.id.index));
        assertEquals("Fast", text(first, R.id.nickname));
        assertEquals("8.00km", text(first, R.id.distance));
        assertEquals("2.", text(second, R.id.index));
        assertEquals("3.00km", text(second, R.id.distance));

        list.performItemClick(first, 1, 1);
        // The started activity's "id" extra must be the string that the first login returned.
        assertEquals(friend, shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void ranksThatFailAfterTheScreenIsLeftAreDropped() throws IOException {
        Backend.login();
        String address = Urls.address;
        try {
            try (ServerSocket silent = new ServerSocket(0)) { // takes the requests and answers none
                Urls.address = "http://127.0.0.1:" + silent.getLocalPort() + "/app.do?";
                Robolectric.buildActivity(RankActivity.class).setup().pause().stop().destroy();
            } // closing it fails them
            // Lets the failures run; the test passes if none of them throws against the destroyed
            // screen.
            Wait.idle();
        } finally {
            // Urls.address is static, so it is restored for the tests that follow.
            Urls.address = address;
        }
    }
}
