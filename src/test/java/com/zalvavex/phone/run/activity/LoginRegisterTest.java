/*
 * Exercises registration, login, the agreement prompt and password retrieval through their
 * activities under Robolectric, against the server that Accounts calls. Each test types and clicks
 * with the Accounts helpers and waits for network work with Wait.idle. It then checks the toast,
 * whether the screen finished, its result code, the UserSession and the saved preferences. Local
 * refusals are matched by resolving the expected string resource by name. For server refusals, the
 * test repeats the same request through Accounts.call and compares its error text with the toast.
 * Existing accounts come from Accounts.loggedIn, whose returned phone is registered with PWD.
 */
package com.zalvavex.phone.run.activity;

import static com.zalvavex.phone.run.activity.Accounts.PWD;
import static com.zalvavex.phone.run.activity.Accounts.click;
import static com.zalvavex.phone.run.activity.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.popwin.AgreeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {

    @Test
    @Config(qualifiers = "zh")
    public void registerByPhoneLogsTheNewAccountIn() {
        String phone = Accounts.newPhone();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity starts AgreeActivity when it is created (see
        // loginAsksForTheAgreementUntilAgreed). That start is drained first so the next read sees
        // only what the register link starts.
        shadowOf(login).getNextStartedActivity();
        click(login, R.id.register_text);
        // Registration is started for a result, and this same intent is later passed to
        // receiveResult so the login screen can match the reply to its request.
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
        type(screen, R.id.register_phone, phone);
        type(screen, R.id.register_pwd, PWD);
        type(screen, R.id.register_again_pwd, PWD);
        click(screen, R.id.register_btn);
        Wait.idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(phone, UserSession.getSession().getPhone());
        // For a phone registration, both the session phone and the saved sessionID preference hold
        // the phone number.
        assertEquals(phone, PreferenceUtil.getString(screen, "sessionID", ""));
        // Robolectric does not route results between the two activities, so RESULT_OK is delivered
        // by hand; receiving it must finish the login screen too.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerByEmailInEnglish() {
        // A fresh phone number makes the address unique, so the email is never one already
        // registered.
        String email = "r" + Accounts.newPhone() + "@mail.example";
        // Without the zh qualifier the screen takes the register_email field, while the zh tests
        // fill register_phone.
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(screen, R.id.register_email, email);
        type(screen, R.id.register_pwd, PWD);
        type(screen, R.id.register_again_pwd, PWD);
        click(screen, R.id.register_btn);
        Wait.idle();
        assertTrue(screen.isFinishing());
        // For an email registration, sessionID holds the email itself, and the session receives a
        // non-empty token.
        assertEquals(email, UserSession.sessionID);
        assertTrue(UserSession.getSession().getHkToken().length() > 0);

        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Both an empty value and r@mail are refused with input_email_error, and the screen stays
        // open after both tries.
        for (String bad : new String[] { "", "r@mail" }) {
            type(again, R.id.register_email, bad);
            click(again, R.id.register_btn);
            assertEquals(again.getString(R.string.input_email_error), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(again.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void registerRefusesBadInputAndShowsTheServerError() {
        String taken = Accounts.loggedIn();
        // Each row holds phone, password, repeated password and the name of the string resource
        // the toast must show. The cases are an empty phone, a seven-digit phone, an empty
        // password, abc123 (answered with the input_pwd_hint text) and a repeat that differs.
        String[][] cases = { { "", PWD, PWD, "input_phone_error" }, { "1390000", PWD, PWD, "input_phone_error" },
                { Accounts.newPhone(), "", "", "input_pwd_error" }, { Accounts.newPhone(), "abc123", "abc123", "input_pwd_hint" },
                { Accounts.newPhone(), PWD, PWD + "x", "input_pwd_different" } };
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        for (String[] c : cases) {
            type(screen, R.id.register_phone, c[0]);
            type(screen, R.id.register_pwd, c[1]);
            type(screen, R.id.register_again_pwd, c[2]);
            click(screen, R.id.register_btn);
            // Resolves the resource name to its id at run time. An unknown name gives 0, and
            // getString(0) then throws, so a typo fails loudly. The phone c[0] is the assertion
            // message, so a failing row can be told apart.
            int text = screen.getResources().getIdentifier(c[3], "string", screen.getPackageName());
            assertEquals(c[0], screen.getString(text), ShadowToast.getTextOfLatestToast());
        }
        type(screen, R.id.register_phone, taken);
        type(screen, R.id.register_pwd, PWD);
        type(screen, R.id.register_again_pwd, PWD);
        click(screen, R.id.register_btn);
        Wait.idle();
        // Sends the same registration to the server directly. Its error must be non-empty and
        // equal to the toast, so the screen shows the server's message unchanged.
        String refusal = Accounts.call("method", "register", "mobile", taken, "password", PWD).optString("error");
        assertTrue(refusal.length() > 0);
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void loginWithPhoneAndPassword() {
        String phone = Accounts.loggedIn();
        // Clears the in-memory session so the login screen starts logged out even though the
        // account exists.
        UserSession.setSession(null);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(screen, R.id.login_telephone, phone);
        type(screen, R.id.login_password, PWD);
        // The visibility toggle must switch the field to a visible-password input type and drop
        // the PasswordTransformationMethod.
        click(screen, R.id.button_pwd_visible);
        EditText password = screen.findViewById(R.id.login_password);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(screen, R.id.login_btn);
        Wait.idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(phone, UserSession.getSession().getPhone());
        // After a successful login the account name is saved, but the user_password preference
        // stays empty.
        assertEquals(phone, PreferenceUtil.getString(screen, "user_account", ""));
        assertEquals("", PreferenceUtil.getString(screen, "user_password", ""));
    }

    @Test
    @Config(qualifiers = "zh")
    public void refusedLoginShowsWhy() {
        String phone = Accounts.loggedIn();
        UserSession.setSession(null);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The rows cover an empty phone, an 11-digit number starting with 2, an empty password,
        // and the password "password", which is answered with the input_pwd_hint text.
        String[][] cases = { { "", PWD, "input_phone_error" }, { "23900000000", PWD, "input_phone_error" },
                { phone, "", "input_pwd_error" }, { phone, "password", "input_pwd_hint" } };
        for (String[] c : cases) {
            type(screen, R.id.login_telephone, c[0]);
            type(screen, R.id.login_password, c[1]);
            click(screen, R.id.login_btn);
            int text = screen.getResources().getIdentifier(c[2], "string", screen.getPackageName());
            assertEquals(screen.getString(text), ShadowToast.getTextOfLatestToast());
        }
        type(screen, R.id.login_telephone, phone);
        type(screen, R.id.login_password, PWD + "9");
        click(screen, R.id.login_btn);
        Wait.idle();
        // Repeats the wrong-password login against the server to get its error. The screen must
        // show that text, stay open and leave the session null.
        String refusal = Accounts.call("method", "login", "username", phone, "password", PWD + "9").optString("error");
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(null, UserSession.getSession());
        // In this test the WeChat button only raises the threaderror toast.
        click(screen, R.id.layout_login_weixin);
        assertEquals(screen.getString(R.string.threaderror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAsksForTheAgreementUntilAgreed() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Until key_is_agree is true in the preferences, creating the login screen starts
        // AgreeActivity; once it is set, a new login screen starts nothing.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(AgreeActivity.class.getName(), started.getComponent().getClassName());
        PreferenceUtil.setBoolean(screen, "key_is_agree", true);
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(null, shadowOf(next).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "zh")
    public void retrievePasswordWithTheIssuedCode() {
        String phone = Accounts.loggedIn();
        RetrievePasswordActivity screen = Robolectric.buildActivity(RetrievePasswordActivity.class).setup().get();
        type(screen, R.id.et_phone, phone);
        // The malformed code is refused locally with input_authcode_error before any code has been
        // requested.
        type(screen, R.id.et_auth_code, "000000x");
        type(screen, R.id.et_pwd, "New#2024b");
        click(screen, R.id.btn_ok);
        assertEquals(screen.getString(R.string.input_authcode_error), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.send_v);
        Wait.idle();
        // Requesting a code disables the send button.
        assertFalse(screen.findViewById(R.id.send_v).isEnabled());
        click(screen, R.id.btn_ok);
        Wait.idle();
        // A code typed before the server issued one is rejected with the server's own message.
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());

        // Accounts.issuedCode gives the code the server issued for phone. Pairing it with another
        // account's number must be refused, as the existing note says.
        type(screen, R.id.et_auth_code, Accounts.issuedCode(phone));
        type(screen, R.id.et_phone, Accounts.loggedIn());   // the code sent to phone resets no other account
        click(screen, R.id.btn_ok);
        Wait.idle();
        assertEquals("Ask for a verification code first", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        type(screen, R.id.et_phone, phone);
        click(screen, R.id.btn_ok);
        Wait.idle();
        // With the matching phone and code the reset finishes the screen. The closing login with
        // New#2024b confirms through Accounts.result that the server took the new password.
        assertTrue(screen.isFinishing());
        Accounts.result("method", "login", "username", phone, "password", "New#2024b");
    }
}
