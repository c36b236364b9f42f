/*
 * Opens HealthyReportActivity against weights stored on the server for a freshly logged-in user of
 * known height. report() chooses between the user's own report and a single record, and idles
 * until the screen has loaded. One test checks the figures shown for the latest weight, and that
 * deleting a record through the confirm dialog removes it on the server and in the session. The
 * other records four weights whose BMIs fall in successive bands and checks the marker's left
 * margin against each band's share of the screen width.
 */
package com.zalvavex.phone.run.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.activity.HealthyReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HealthReportTest {

    private static HealthyReportActivity report(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HealthyReportActivity.class);
        // Without an id the screen is opened as the user's own report (fromMine); with one, it
        // shows that stored record.
        if (id == null) {
            intent.putExtra("fromMine", true);
        } else {
            intent.putExtra("id", id);
        }
        HealthyReportActivity activity = Robolectric.buildActivity(HealthyReportActivity.class, intent).setup().get();
        Wait.idle();
        return activity;
    }

    private static String text(HealthyReportActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Left edge of the BMI marker, in pixels. */
    private static int marker(HealthyReportActivity activity) {
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.bmi_progress_layout);
        // The bar must hold exactly one child, the marker.
        assertEquals(1, bar.getChildCount());
        return ((RelativeLayout.LayoutParams) bar.getChildAt(0).getLayoutParams()).leftMargin;
    }

    @Test
    public void theReportOfTheStoredWeightsAndDeletingOne() {
        Backend.login("height", "170");
        Backend.call("recordWeight", "weight", "66.0");
        // The id of the later record, the one the report for a single record opens.
        String id = Backend.call("recordWeight", "weight", "80.0").optString("id");

        HealthyReportActivity mine = report(null);
        assertEquals("80.0kg", text(mine, R.id.current_weight_lab));
        // 80 / 1.7² = 80 / 2.89 = 27.68, shown as 27.7; the standard range is 18.5 and 24 times
        // 2.89, that is 53.465 and 69.36, rounded to 53.5 and 69.4.
        assertEquals("27.7", text(mine, R.id.current_bmi_lab));
        assertEquals("Overweight", text(mine, R.id.healthy_condition));
        assertEquals("53.5kg-69.4kg", text(mine, R.id.standard_weight_lab));
        // The delete button is hidden in the user's own report.
        assertEquals(View.GONE, mine.findViewById(R.id.button_delect).getVisibility());

        HealthyReportActivity one = report(id);
        one.findViewById(R.id.button_delect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Wait.idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(one.isFinishing());
        // Only the 66.0 record is left on the server, and the session's weight falls back to it.
        assertEquals(1, Backend.call("listRecordWeight").optJSONArray("listRecordWeight").length());
        assertEquals("66.0", com.zalvavex.phone.run.bean.UserSession.getSession().getWeight());
    }

    @Test
    public void theBmiMarkerSitsInItsBandAndMovesRightAsTheBmiRises() {
        Backend.login("height", "200");
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // The marker's margin includes a 15 dp inset; density is cut to an int before the
        // multiply, so the inset is a whole multiple of 15 pixels.
        int inset = 15 * (int) density;
        int[] left = new int[4];
        // BMI 19, 22, 26 and 31 (on 2 m): one in each band of 20, 13, 50 and 17 hundredths of the width
        String[] kg = {"76.0", "88.0", "104.0", "124.0"};
        float[] bandStart = {0, 20, 33, 83};
        for (int i = 0; i < 4; i++) {
            Backend.call("recordWeight", "weight", kg[i]);
            left[i] = marker(report(null)) - inset;
            // Each band runs from its start percent of the width up to the next band's start, or
            // to the full width for the last band.
            assertTrue("BMI band " + i + ": " + left[i], left[i] >= (int) (width * bandStart[i] / 100)
                    && left[i] <= width * (i < 3 ? bandStart[i + 1] : 100) / 100);
            assertTrue(i == 0 || left[i] > left[i - 1]);
        }
        // 150 kg on 2 m is a BMI of 37.5, above the last example, so the marker must sit further
        // right.
        Backend.call("recordWeight", "weight", "150.0");
        assertTrue(marker(report(null)) - inset > left[3]);
    }
}
