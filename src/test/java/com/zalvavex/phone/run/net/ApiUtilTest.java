/*
 * Checks how ApiUtil turns a server reply into its result object and fills the user session. An
 * error field gives null plus a toast with the error text. The string "null" as the error counts
 * as no error, and the result object comes back without a toast. Text that is not JSON gives null.
 */
package com.zalvavex.phone.run.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.zalvavex.phone.run.bean.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anErrorIsShownAndGivesNull() {
        assertNull(ApiUtil.getJSON(app, "{\"error\":\"wrong password\",\"result\":{\"id\":\"1\"}}"));
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aResultGivesItsObjectWithoutToast() {
        JSONObject result = ApiUtil.getJSON(app, "{\"error\":\"null\",\"result\":{\"id\":\"7\"}}");
        assertEquals("7", result.optString("id"));
        assertNull(ShadowToast.getLatestToast());
        // No toast check follows this call, so for non-JSON text only the null result is asserted.
        assertNull(ApiUtil.getJSON(app, "not json"));
    }

    @Test
    public void parserUserInfoFillsTheSession() throws Exception {
        // msgToken, id, username, nickName and weight must land in the session, and the number
        // passed as the second argument is checked as UserSession.sessionID.
        ApiUtil.parserUserInfo(new JSONObject("{\"msgToken\":\"tok\",\"id\":\"42\",\"username\":\"13800000000\","
                + "\"nickName\":\"Ann\",\"weight\":\"61.5\",\"userSignature\":\"hi\"}"), "13800000000");
        UserSession session = UserSession.getSession();
        assertEquals("tok", session.getHkToken());
        assertEquals("42", session.getUserId());
        assertEquals("13800000000", session.getPhone());
        assertEquals("Ann", session.getNickName());
        assertEquals("61.5", session.getWeight());
        assertEquals("13800000000", UserSession.sessionID);
    }
}
