/*
 * Part of the stand-in for the "okhttputils" wrapper library (see com.okhttp.OkHttpUtils): a GET
 * request whose parameters go into the query string.
 */
package com.okhttp.builder;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    protected Request.Builder request() {
        // the app's addresses end in "?": the parameters are the whole query
        HttpUrl.Builder httpUrl = HttpUrl.get(url.endsWith("?") ? url.substring(0, url.length() - 1) : url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            httpUrl.addQueryParameter(param.getKey(), param.getValue());
        }
        return new Request.Builder().url(httpUrl.build()).get();
    }
}
