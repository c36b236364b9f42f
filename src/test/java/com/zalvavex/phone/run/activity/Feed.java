package com.zalvavex.phone.run.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.okhttp.OkHttpUtils;
import com.zalvavex.phone.run.HkApplication;
import com.zalvavex.phone.run.R;
import com.zalvavex.phone.run.Wait;
import com.zalvavex.phone.run.net.ApiUtil;
import com.zalvavex.phone.run.view.RefreshLayout;
import com.zalvavex.phone.run.db.PreferenceUtil;
import com.zalvavex.phone.run.net.Urls;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test set-up for the social screens: people and posts made on the replacement server, and what a
 * list shows.
 */
final class Feed {

    /** A 1x1 PNG, the picture of each post. */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1,
            0, 0, 0, 1, 8, 2, 0, 0, 0, (byte) 0x90, 'w', 'S', (byte) 0xde, 0, 0, 0, 12, 'I', 'D', 'A', 'T', 8,
            (byte) 0xd7, 99, (byte) 0xf8, (byte) 0xcf, (byte) 0xc0, 0, 0, 3, 1, 1, 0, 24, (byte) 0xdd, (byte) 0x8d,
            (byte) 0xb0, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 'B', '`', (byte) 0x82};

    private static final AtomicLong next = new AtomicLong(System.nanoTime() % 100000000L);

    /** The result of a call to the server that must succeed, given as name, value, .... */
    static JSONObject call(String... params) {
        HttpUrl.Builder url = HttpUrl.get(Urls.address).newBuilder();
        for (int i = 0; i < params.length; i += 2) {
            url.addQueryParameter(params[i], params[i + 1]);
        }
        return send(new Request.Builder().url(url.build()).build());
    }

    private static JSONObject send(Request request) {
        try (Response response = OkHttpUtils.getInstance().getOkHttpClient().newCall(request).execute()) {
            JSONObject reply = new JSONObject(response.body().string());
            assertEquals("", reply.optString("error").replace("null", ""));
            return reply.getJSONObject("result");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A new account, not logged in: its register answer (id, msgToken...). */
    static JSONObject someone() {
        String phone = String.format("138%08d", next.incrementAndGet() % 100000000L);
        return call("method", "register", "mobile", phone, "password", "Run#2024a");
    }

    /** A new account, logged in as LoginActivity leaves it. */
    static JSONObject me() {
        JSONObject user = someone();
        ApiUtil.parserUserInfo(user, user.optString("id"));
        PreferenceUtil.setString(HkApplication.application, "sessionID", user.optString("id"));
        return user;
    }

    /** A new account with WeChat bound, signed in through WeChat as LoginActivity leaves it. */
    static JSONObject meByWeChat() {
        JSONObject user = someone();
        String uid = "wx" + user.optString("id");
        call(user, "method", "accountBinding", "mobile", user.optString("id"), "username", uid);
        JSONObject me = call("method", "register", "username", uid, "platForm", "WEIXIN");
        ApiUtil.parserUserInfo(me, uid);
        PreferenceUtil.setString(HkApplication.application, "sessionID", uid);
        return me;
    }

    /** Publishes a post with a picture for the user with this token; gives its id. */
    static String post(JSONObject user, String txt) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("msgToken", user.optString("msgToken")).addFormDataPart("txt", txt)
                .addFormDataPart("file", "p.png", RequestBody.create(MediaType.parse("image/png"), PNG)).build();
        return send(new Request.Builder().url(Urls.upload).post(body).build()).optString("id");
    }

    /** Publishes a post without a picture for the user with this token; gives its id. */
    static String textPost(JSONObject user, String txt) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("msgToken", user.optString("msgToken")).addFormDataPart("txt", txt).build();
        return send(new Request.Builder().url(Urls.upload).post(body).build()).optString("id");
    }

    /** The row of a list's post with a picture, rebound as Android recycles it to its post without one. */
    static View recycled(AbsListView list) {
        Adapter posts = list.getAdapter();
        int pictured = ((HashMap) posts.getItem(0)).get("imgPath") != null ? 0 : 1;
        return posts.getView(1 - pictured, posts.getView(pictured, null, list), list);
    }

    /** The same call made by the user with this answer of register. */
    static JSONObject call(JSONObject user, String... params) {
        String[] all = java.util.Arrays.copyOf(params, params.length + 2);
        all[params.length] = "msgToken";
        all[params.length + 1] = user.optString("msgToken");
        return call(all);
    }

    /** Starts a screen as Android would, with these extras, and waits for its first answers. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Wait.idle();
        return activity;
    }

    /** Taps row i of the list in the dialog shown last. */
    static void choose(int i) {
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        menu.performItemClick(menu, i, i);
    }

    /** Pulls a list up at its end, as a finger does, and waits for what that asks. */
    static void pullUp(AbsListView list) {
        View refresh = list;
        while (!(refresh instanceof RefreshLayout)) {
            refresh = (View) refresh.getParent();
        }
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 800, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.setSelection(list.getCount() - 1);
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 600, 0));
        Wait.idle();
    }

    /** The same pull while the server can't be reached. */
    static void pullUpOffline(AbsListView list) {
        String address = Urls.address;
        Urls.address = "http://127.0.0.1:1/";
        try {
            pullUp(list);
        } finally {
            Urls.address = address;
        }
    }

    /** The rows an adapter view holds now. */
    static int rows(Activity activity, int id) {
        AbsListView list = (AbsListView) activity.findViewById(id);
        int n = list.getAdapter().getCount();
        return list instanceof ListView ? n - ((ListView) list).getFooterViewsCount() : n;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
