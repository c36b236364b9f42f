/*
 * Tests SettingActivityNew under the zh resource qualifier. The voice prompt switch and interval
 * are stored through PreferenceUtil and read back by a new screen. Each row starts its own screen,
 * and logout clears the session and returns to MainActivity. Each test signs in first with
 * Accounts.loggedIn.
 */
package com.zalvavex.phone.run.activity;

import static com.zalvavex.phone.run.activity.Accounts.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.db.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class SettingsTest {

    @Test
    public void voiceSwitchAndIntervalAreKept() {
        Accounts.loggedIn();
        SettingActivityNew screen = Robolectric.buildActivity(SettingActivityNew.class).setup().get();
        // With nothing stored, the interval reads 5 km and voice prompts are on.
        TextView rate = screen.findViewById(R.id.voice_notice_rate_set_lab);
        assertEquals("5" + screen.getString(R.string.km), rate.getText().toString());
        CheckBox voice = screen.findViewById(R.id.voice_notice_checkbox);
        assertTrue(voice.isChecked());
        voice.performClick();
        // Unchecking writes false under "is_speach"; the default true passed here would only come
        // back if nothing had been written.
        assertFalse(PreferenceUtil.getBoolean(screen, "is_speach", true));

        click(screen, R.id.voice_notice_rate_left_arrow_layout);
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(VoiceNoticeRateActivity.class.getName(), started.getComponent().getClassName());
        // The test writes what VoiceNoticeRateActivity would store, type 2 and value 10, then
        // hands back VoiceRateSetResult; the screen reloads and shows 10 in minutes instead of km.
        PreferenceUtil.setInt(screen, "Voice_Notice_Rate_Set_Type", 2);
        PreferenceUtil.setFloat(screen, "Voice_Notice_Rate_Set", 10);
        shadowOf(screen).receiveResult(started, SettingActivityNew.VoiceRateSetResult, null);
        assertEquals("10" + screen.getString(R.string.minutes), rate.getText().toString());

        // A fresh screen reads the same preferences, so the switch stays off and the interval
        // stays at 10 minutes.
        SettingActivityNew again = Robolectric.buildActivity(SettingActivityNew.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.voice_notice_checkbox)).isChecked());
        assertEquals("10" + screen.getString(R.string.minutes),
                ((TextView) again.findViewById(R.id.voice_notice_rate_set_lab)).getText().toString());
    }

    @Test
    public void rowsOpenTheirScreens() {
        Accounts.loggedIn();
        SettingActivityNew screen = Robolectric.buildActivity(SettingActivityNew.class).setup().get();
        int[] rows = { R.id.account_bind_left_arrow_layout, R.id.help_center_left_arrow_layout,
                R.id.about_us_left_arrow_layout, R.id.layout_use_des };
        Class<?>[] screens = { AccountBindActivity.class, HelpCenterActivity.class, AboutUsActivity.class,
                WebViewActivity.class };
        // Each row's click is checked against the screen class at the same index in screens.
        for (int i = 0; i < rows.length; i++) {
            click(screen, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // The help row is clicked again because the loop already took its intent; its url and
        // title extras come from the shiyongbangzhu and instructions strings.
        click(screen, R.id.layout_use_des);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.shiyongbangzhu), page.getStringExtra("url"));
        assertEquals(screen.getString(R.string.instructions), page.getStringExtra("title"));

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The about screen fills account_version with the version "1.0".
        assertEquals(about.getString(R.string.account_version, "1.0"),
                ((TextView) about.findViewById(R.id.version_lab)).getText().toString());
    }

    @Test
    public void logoutGoesBackToTheLogin() {
        Accounts.loggedIn();
        SettingActivityNew screen = Robolectric.buildActivity(SettingActivityNew.class).setup().get();
        // A stored user_info is set first so that the logout's clearing can be seen.
        PreferenceUtil.setString(screen, "user_info", "{\"id\":\"1\"}");
        click(screen, R.id.logout_btn);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming logout sets the session to null, leaves user_info as the empty string,
        // finishes the screen and starts MainActivity with isLogin true.
        confirm.findViewById(R.id.btn_ok).performClick();
        assertNull(UserSession.getSession());
        assertEquals("", PreferenceUtil.getString(screen, "user_info", null));
        assertTrue(screen.isFinishing());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isLogin", false));
    }
}
