/*
 * Part of the stand-in for the "okhttputils" wrapper library (see com.okhttp.OkHttpUtils): a built
 * request, sent through okhttp3's client; onBefore runs at once, the rest on the main thread.
 */
package com.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.okhttp.OkHttpUtils;
import com.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {

    private final Request request;
    private final int id;

    public RequestCall(Request request, int id) {
        this.request = request;
        this.id = id;
    }

    public void execute(final StringCallback callback) {
        callback.onBefore(request, id);
        final Handler main = new Handler(Looper.getMainLooper());
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                fail(call, e);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        fail(call, new IOException("request failed, response's code is : " + response.code()));
                        return;
                    }
                    final String body = response.body().string();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(body, id);
                            callback.onAfter(id);
                        }
                    });
                } catch (IOException e) {
                    fail(call, e);
                } finally {
                    response.close();
                }
            }

            private void fail(final Call call, final Exception e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, e, id);
                        callback.onAfter(id);
                    }
                });
            }
        });
    }
}
