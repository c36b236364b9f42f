/*
 * Checks the profile editing path. EditPersonalInfoActivity takes the nickname, gender and height,
 * hands the signature to UserSignatureActivity for a result, and on save sends all of it to the
 * server. The outcome is checked on the server, in UserSession, and in the broadcast that
 * MenuMineFragment listens for. Accounts supplies the sign-in, typing and clicking helpers.
 */
package com.zalvavex.phone.run.activity;

import static com.zalvavex.phone.run.activity.Accounts.click;
import static com.zalvavex.phone.run.activity.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.fragment.MenuMineFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void editTheSignatureAndTheProfile() {
        Accounts.loggedIn();
        // The token is read before saving so that the server can be asked afterwards for this
        // user's info.
        String token = UserSession.getSession().getHkToken();
        EditPersonalInfoActivity screen = Robolectric.buildActivity(EditPersonalInfoActivity.class).setup().get();
        type(screen, R.id.nickname_edit, "Runner");
        ((RadioButton) screen.findViewById(R.id.gender_female)).setChecked(true);
        type(screen, R.id.height_edit, "172");

        click(screen, R.id.signature_layout);
        // Robolectric does not carry a result from one activity to another. The signature screen
        // is therefore built from the started intent, and its result is passed back later with
        // receiveResult.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        UserSignatureActivity signature = Robolectric.buildActivity(UserSignatureActivity.class, started).setup().get();
        type(signature, R.id.usersignature, "Run: every*day");
        // The signature box drops characters such as ':' and '*', so "Run: every*day" becomes "Run
        // everyday", which is 12 characters; the counter then shows 20 left of the 32 allowed.
        assertEquals("Run everyday", ((TextView) signature.findViewById(R.id.usersignature)).getText().toString());
        assertEquals(signature.getString(R.string.surplus) + " 20 " + signature.getString(R.string.words),
                ((TextView) signature.findViewById(R.id.surplus_lab)).getText().toString());
        click(signature, R.id.right_btn);
        assertTrue(signature.isFinishing());
        shadowOf(screen).receiveResult(started, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        assertEquals("Run everyday", ((TextView) screen.findViewById(R.id.signature_lab)).getText().toString());

        click(screen, R.id.right_btn);
        Wait.idle();
        assertTrue(screen.isFinishing());
        JSONObject user = Accounts.result("method", "listUserInfo", "msgToken", token);
        assertEquals("Runner", user.optString("nickName"));
        // Gender is saved on the server as the localized female string.
        assertEquals(screen.getString(R.string.female), user.optString("gender"));
        assertEquals("172", user.optString("height"));
        assertEquals("Run everyday", user.optString("userSignature"));
        assertEquals("Runner", UserSession.getSession().getNickName());
        // The first broadcast the app sends carries MenuMineFragment.UPDATE_ACTION.
        assertEquals(MenuMineFragment.UPDATE_ACTION, shadowOf(screen.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void signatureIsCutAt32Characters() {
        UserSignatureActivity signature = Robolectric.buildActivity(UserSignatureActivity.class).setup().get();
        // Forty digits typed in are cut to the first 32, the same limit the counter above counts
        // down from.
        type(signature, R.id.usersignature, "0123456789012345678901234567890123456789");
        assertEquals("01234567890123456789012345678901",
                ((TextView) signature.findViewById(R.id.usersignature)).getText().toString());
    }
}
