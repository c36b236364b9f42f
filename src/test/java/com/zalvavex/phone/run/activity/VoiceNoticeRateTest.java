/*
 * Checks that a tap on an interval row of VoiceNoticeRateActivity closes the screen with
 * SettingActivityNew.VoiceRateSetResult, stores the choice in preferences, and that a new instance
 * of the screen shows the stored row as selected. Each screen is a fresh activity that reads the
 * choice back through PreferenceUtil, so the test follows the stored value from one activity to
 * the next.
 */
package com.zalvavex.phone.run.activity;

import static com.zalvavex.phone.run.activity.Accounts.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.db.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoticeRateTest {

    @Test
    public void theChosenIntervalIsKept() {
        VoiceNoticeRateActivity screen = Robolectric.buildActivity(VoiceNoticeRateActivity.class).setup().get();
        // With nothing stored yet, km_item4 is the row shown as selected.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.km_item4_selectedimage).getVisibility());
        click(screen, R.id.min_item2_layout);
        assertTrue(screen.isFinishing());
        assertEquals(SettingActivityNew.VoiceRateSetResult, shadowOf(screen).getResultCode());
        // The defaults passed here (1 and 5) differ from the expected 2 and 10, so the check
        // passes only if the click wrote both keys.
        assertEquals(2, PreferenceUtil.getInt(screen, "Voice_Notice_Rate_Set_Type", 1));
        assertEquals(10f, PreferenceUtil.getFloat(screen, "Voice_Notice_Rate_Set", 5), 0);

        VoiceNoticeRateActivity again = Robolectric.buildActivity(VoiceNoticeRateActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.min_item2_selectedimage).getVisibility());
        // Only one row is marked: the stored row is visible and the default km_item4 is now
        // hidden.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.km_item4_selectedimage).getVisibility());
        click(again, R.id.km_item1_layout);
        // A third instance shows that a second choice, km_item1, replaces the first.
        VoiceNoticeRateActivity half = Robolectric.buildActivity(VoiceNoticeRateActivity.class).setup().get();
        assertEquals(View.VISIBLE, half.findViewById(R.id.km_item1_selectedimage).getVisibility());
    }
}
