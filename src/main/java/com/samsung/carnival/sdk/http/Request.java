package com.samsung.carnival.sdk.http;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP request: its URL, method, headers, JSON body (the bundle) and the callback that gets
 * the Response.
 */
public class Request {

    public interface ResponseCallback {
        void onCompleted(Response response);
    }

    private String mUrl;
    private final HttpMethod mMethod;
    private final List<Header> mHeaders = new ArrayList<Header>();
    private JSONObject mBundle;
    private final ResponseCallback mCallback;

    public Request(String url, HttpMethod method, JSONObject bundle, ResponseCallback callback) {
        mUrl = url;
        mMethod = method;
        mBundle = bundle;
        mCallback = callback;
    }

    /**
     * Copies headers and bundle, so changes to the copy leave the original as it was.
     */
    public Request(Request other) {
        this(other.mUrl, other.mMethod, null, other.mCallback);
        mHeaders.addAll(other.mHeaders);
        if (other.mBundle != null) {
            try {
                mBundle = new JSONObject(other.mBundle.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public HttpMethod getMethod() {
        return mMethod;
    }

    public List<Header> getHeaders() {
        return mHeaders;
    }

    public void addHeader(String name, String value) {
        mHeaders.add(new BasicHeader(name, value));
    }

    public JSONObject getBundle() {
        return mBundle;
    }

    /**
     * Starts a bundle when the request has none.
     */
    public void addToBundle(String key, Object value) {
        if (mBundle == null) {
            mBundle = new JSONObject();
        }
        try {
            mBundle.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ResponseCallback getCallback() {
        return mCallback;
    }
}
