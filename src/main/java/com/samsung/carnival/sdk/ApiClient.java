package com.samsung.carnival.sdk;

import com.samsung.carnival.sdk.http.HttpMethod;
import com.samsung.carnival.sdk.http.Request;
import com.samsung.carnival.sdk.http.RequestAsyncTask;

import org.json.JSONObject;

/**
 * Builds requests for a path and sends them in the background. Subclasses override execute to
 * complete a request (base URL, credentials) before it is sent.
 */
public abstract class ApiClient {

    public void get(String path, JSONObject bundle, Request.ResponseCallback callback) {
        execute(new Request(path, HttpMethod.GET, bundle, callback));
    }

    public void post(String path, JSONObject bundle, Request.ResponseCallback callback) {
        execute(new Request(path, HttpMethod.POST, bundle, callback));
    }

    public void execute(Request request) {
        new RequestAsyncTask(request).execute();
    }
}
