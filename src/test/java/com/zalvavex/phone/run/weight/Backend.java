package com.zalvavex.phone.run.weight;

import static org.junit.Assert.assertTrue;

import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.net.Urls;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Test helper: fresh users on the replacement server, logged in the way LoginActivity does it. */
final class Backend {

    private static final AtomicLong NEXT = new AtomicLong(System.nanoTime() % 10000000L * 10);
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Registers a new user (name = an unused phone number) with the given profile fields (name,
     * value pairs), logs in and returns the name.
     */
    static String login(String... profile) {
        String phone = String.format("137%08d", NEXT.incrementAndGet() % 100000000L);
        UserSession.setSession(null);
        ApiUtil.parserUserInfo(call("register", "mobile", phone, "password", "secret1"), phone);
        if (profile.length > 0) {
            ApiUtil.parserUserInfo(call("editUserInfo", profile), null);
        }
        return phone;
    }

    /** One call as the logged-in user (parameters as name, value pairs); returns its result. */
    static JSONObject call(String method, String... params) {
        HttpUrl.Builder url = HttpUrl.parse(Urls.address).newBuilder().addQueryParameter("method", method);
        if (UserSession.getSession() != null) {
            url.addQueryParameter("msgToken", UserSession.getSession().getHkToken());
        }
        for (int i = 0; i < params.length; i += 2) {
            url.addQueryParameter(params[i], params[i + 1]);
        }
        try (Response response = CLIENT.newCall(new Request.Builder().url(url.build()).build()).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            String error = answer.optString("error");
            assertTrue(method + ": " + error, answer.isNull("error") || error.isEmpty());
            return answer.getJSONObject("result");
        } catch (Exception e) {
            throw new AssertionError(method, e);
        }
    }
}
