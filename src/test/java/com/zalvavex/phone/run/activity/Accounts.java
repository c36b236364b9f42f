package com.zalvavex.phone.run.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.okhttp.OkHttpUtils;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Test set-up for the account screens: fresh accounts on the replacement server, direct calls to
 * it for checks, and typing into a screen.
 */
final class Accounts {

    static final String PWD = "Run#2024a";
    private static final AtomicLong next = new AtomicLong(System.nanoTime() % 100000000L);

    /** A mobile number no earlier test used. */
    static String newPhone() {
        return String.format("139%08d", next.incrementAndGet() % 100000000L);
    }

    /** The server's whole reply {"error":..,"result":..} to one call, given as name, value, .... */
    static JSONObject call(String... params) {
        HttpUrl.Builder url = HttpUrl.get(Urls.address).newBuilder();
        for (int i = 0; i < params.length; i += 2) {
            url.addQueryParameter(params[i], params[i + 1]);
        }
        try (Response response = OkHttpUtils.getInstance().getOkHttpClient()
                .newCall(new Request.Builder().url(url.build()).build()).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The result of a call that must succeed. */
    static JSONObject result(String... params) {
        JSONObject reply = call(params);
        assertEquals("", reply.optString("error").replace("null", ""));
        return reply.optJSONObject("result");
    }

    /** Registers a new phone account and logs it in as the app does after a login. */
    static String loggedIn() {
        String phone = newPhone();
        ApiUtil.parserUserInfo(result("method", "register", "mobile", phone, "password", PWD), phone);
        return phone;
    }

    /** The verification code the server last sent to a phone number or e-mail address. */
    static String issuedCode(String name) {
        return ((Function<String, String>) System.getProperties().get("run.codes")).apply(name);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
