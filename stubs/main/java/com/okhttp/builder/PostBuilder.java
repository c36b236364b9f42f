/*
 * Part of the stand-in for the "okhttputils" wrapper library (see com.okhttp.OkHttpUtils): a POST
 * request whose parameters go into a form body.
 */
package com.okhttp.builder;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

public class PostBuilder extends OkHttpRequestBuilder<PostBuilder> {

    @Override
    protected Request.Builder request() {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) body.add(param.getKey(), param.getValue());   // a form has no value-less field
        }
        return new Request.Builder().url(url).post(body.build());
    }
}
