/*
 * Stand-in for the "okhttputils" wrapper library (com.okhttp) that the app was built with and that no
 * package registry serves. Only the members the app calls: get(url)/get()/post() builders whose
 * requests are handed on to okhttp3, with the callbacks run on the main thread.
 */
package com.okhttp;

import com.okhttp.builder.GetBuilder;
import com.okhttp.builder.PostBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {

    private static OkHttpUtils instance;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static GetBuilder get(String url) {
        return new GetBuilder().url(url);
    }

    public static PostBuilder post() {
        return new PostBuilder();
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }
}
