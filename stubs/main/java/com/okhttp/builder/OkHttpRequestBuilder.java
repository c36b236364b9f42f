/*
 * Part of the stand-in for the "okhttputils" wrapper library (see com.okhttp.OkHttpUtils): what GET
 * and POST builders share.
 */
package com.okhttp.builder;

import com.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

@SuppressWarnings("unchecked")
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {

    protected String url;
    protected Object tag;
    protected int id;
    protected final Map<String, String> params = new LinkedHashMap<>();

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public T id(int id) {
        this.id = id;
        return (T) this;
    }

    /** A second value under the same name replaces the first. */
    public T addParams(String key, String value) {
        params.put(key, value);
        return (T) this;
    }

    public RequestCall build() {
        return new RequestCall(request().tag(tag).build(), id);
    }

    protected abstract Request.Builder request();
}
