/*
 * Checks the account-binding and phone-change screens against the replacement server: each test
 * registers and logs in a fresh account through Accounts, builds a screen, and runs Wait.idle
 * after each step that sends a request so the answers reach the screen. Results are read three
 * ways: from the views (text, and the check-box image's colour through ticked), from the latest
 * toast, and by asking the server directly through Accounts.result, so a change made on the screen
 * is confirmed by the server and not only by the view.
 */
package com.zalvavex.phone.run.activity;

import static com.zalvavex.phone.run.activity.Accounts.click;
import static com.zalvavex.phone.run.activity.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.wechat.friends.Wechat;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.bean.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/**
 * Runs with Chinese resources, so every R.string value compared below is read in that locale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class AccountBindTest {

    @Test
    public void listsBindsAndUnbindsWechat() {
        String phone = Accounts.loggedIn();
        String token = UserSession.getSession().getHkToken();
        AccountBindActivity screen = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
        Wait.idle();
        // newPhone gives "139" plus eight digits, eleven characters, so substring(10) is the last
        // digit: 13912345678 shows as 139*******8 after the label.
        String masked = screen.getString(R.string.telephone_) + phone.substring(0, 3) + "*******" + phone.substring(10);
        assertEquals(masked, ((TextView) screen.findViewById(R.id.telephone_label)).getText().toString());
        assertFalse(ticked(screen, R.id.wechat_checkbox));

        // No WeChat account is signed in here, so tapping the row cannot bind and only shows the
        // threaderror toast.
        click(screen, R.id.wechat_arrow_layout);
        Wait.idle();
        assertEquals(screen.getString(R.string.threaderror), ShadowToast.getTextOfLatestToast());
        assertFalse(ticked(screen, R.id.wechat_checkbox));

        // Binds on the server directly, then builds a new screen so its first request loads the
        // binding and ticks the box.
        Accounts.result("method", "accountBinding", "msgToken", token, "mobile", phone, "username", "wx" + phone);
        screen = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
        Wait.idle();
        assertTrue(ticked(screen, R.id.wechat_checkbox));
        // On a bound row the tap unbinds, which the server confirms below with isBindWeixin false.
        click(screen, R.id.wechat_arrow_layout);
        Wait.idle();
        assertFalse(ticked(screen, R.id.wechat_checkbox));
        assertEquals(masked, ((TextView) screen.findViewById(R.id.telephone_label)).getText().toString());
        assertFalse(Accounts.result("method", "listBindingAccount", "msgToken", token).optBoolean("isBindWeixin"));
    }

    @Test
    public void bindsTheSignedInWechatAccountFromItsRow() {
        String phone = Accounts.loggedIn();
        // Sets a signed-in WeChat account so the row's tap can bind it; the finally clears it
        // again for the tests that follow.
        Wechat.setAccount(new PlatformDb("wx" + phone, "Wei", "m", ""));
        try {
            AccountBindActivity screen = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
            Wait.idle();
            click(screen, R.id.wechat_arrow_layout);
            Wait.idle();
            assertTrue(ticked(screen, R.id.wechat_checkbox));
            // A new screen reloads the binding from the server, proving the bind was stored and
            // not just drawn.
            screen = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
            Wait.idle();
            assertTrue(ticked(screen, R.id.wechat_checkbox));
        } finally {
            Wechat.setAccount(null);
        }
    }

    @Test
    public void changesThePhoneNumberWithTheRightCode() throws Exception {
        Accounts.loggedIn();
        ModifyTelActivity screen = Robolectric.buildActivity(ModifyTelActivity.class).setup().get();
        // The empty-phone, empty-code and short-code checks run with no Wait.idle before their
        // asserts, so each toast is shown before any request.
        click(screen, R.id.login_btn);
        assertEquals(screen.getString(R.string.tel_not_null), ShadowToast.getTextOfLatestToast());
        String phone = Accounts.newPhone();
        type(screen, R.id.phone_editview, phone);
        click(screen, R.id.login_btn);
        assertEquals(screen.getString(R.string.captcha_not_null), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.captcha_edittext, "123");
        click(screen, R.id.login_btn);
        assertEquals(screen.getString(R.string.captcha_invalid), ShadowToast.getTextOfLatestToast());
        // Asks the server to send a code to the new number; the submit that follows still carries
        // "123", which the server refuses.
        click(screen, R.id.notice_captcha_lab);
        Wait.idle();
        click(screen, R.id.login_btn);
        Wait.idle();
        // A literal, not a resource: this message does not follow the zh qualifier.
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        type(screen, R.id.captcha_edittext, Accounts.issuedCode(phone));
        // Clearing the toasts lets the count of zero below prove that the successful submit showed
        // none.
        ShadowToast.reset();
        click(screen, R.id.login_btn);
        Wait.idle();
        assertTrue(screen.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());   // one binding request, no refused repeats
        assertEquals(phone, UserSession.getSession().getPhone());
        assertEquals(phone, Accounts.result("method", "listUserInfo", "msgToken", UserSession.getSession().getHkToken()).optString("username"));
        // Logging in by the new number with the old password must succeed, since result fails on
        // any error.
        Accounts.result("method", "login", "username", phone, "password", Accounts.PWD);
    }

    /** The check-box images: green when ticked, grey when not. */
    private static boolean ticked(AccountBindActivity screen, int id) {
        // Pixel (1,1) lies inside the box image; a green tick has green well above red, while a
        // grey box has them near equal, so its difference stays under 60.
        int pixel = ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap().getPixel(1, 1);
        return Color.green(pixel) - Color.red(pixel) > 60;
    }
}
