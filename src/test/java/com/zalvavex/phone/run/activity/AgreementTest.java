/*
 * Checks the user agreement and privacy policy flow: the AgreeActivity screen and the
 * AgreementDialog both open WebViewActivity with the page's url and title as extras, and consent
 * is kept as the boolean preference key_is_agree. The screen refuses its OK button until the agree
 * box is ticked, then stores consent and finishes; the dialog's OK stores consent and closes the
 * dialog.
 */
package com.zalvavex.phone.run.activity;

import static com.zalvavex.phone.run.activity.Accounts.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.dialog.AgreementDialog;
import com.zalvavex.phone.run.popwin.AgreeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    @Test
    public void agreementPagesOpenAndConsentIsKept() {
        AgreeActivity screen = Robolectric.buildActivity(AgreeActivity.class).setup().get();
        click(screen, R.id.tv_user_agreement);
        // getNextStartedActivity takes the intent off the queue, so each check sees only the page
        // its own click started.
        assertPage(shadowOf(screen).getNextStartedActivity(), R.string.instructions_url, R.string.user_agreement);
        click(screen, R.id.tv_privacy_policy_en);
        assertPage(shadowOf(screen).getNextStartedActivity(), R.string.privacy_policy_url, R.string.privacy_policy);

        // Box not ticked yet: OK only shows the please_read_yhxy toast and leaves the preference
        // false.
        click(screen, R.id.btn_ok);
        assertEquals(screen.getString(R.string.please_read_yhxy), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceUtil.getBoolean(screen, "key_is_agree", false));
        ((CheckBox) screen.findViewById(R.id.cb_agree)).setChecked(true);
        click(screen, R.id.btn_ok);
        assertTrue(PreferenceUtil.getBoolean(screen, "key_is_agree", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void agreementDialogOpensThePagesAndKeepsConsent() {
        // The dialog needs a host activity; the pages it opens are recorded on the host's shadow.
        AgreeActivity host = Robolectric.buildActivity(AgreeActivity.class).setup().get();
        AgreementDialog dialog = new AgreementDialog(host);
        dialog.show();
        dialog.findViewById(R.id.tv_privacy_policy).performClick();
        assertPage(shadowOf(host).getNextStartedActivity(), R.string.privacy_policy_url, R.string.privacy_policy);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(PreferenceUtil.getBoolean(host, "key_is_agree", false));
        assertFalse(dialog.isShowing());
    }

    private static void assertPage(Intent page, int url, int title) {
        // Expected texts come from the application's resources, the same ones the screens use to
        // fill the extras.
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(c.getString(url), page.getStringExtra("url"));
        assertEquals(c.getString(title), page.getStringExtra("title"));
    }
}
