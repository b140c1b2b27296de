package com.samsung.carnival.sdk.http;

import com.samsung.carnival.sdk.Carnival;

import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a request: a status line with the body, or the exception that stopped it.
 */
public class Response {

    private final StatusLine mStatus;
    private final String mResult;
    private final Exception mException;

    public Response(StatusLine status, String result) {
        mStatus = status;
        mResult = result;
        mException = null;
    }

    public Response(Exception exception) {
        mStatus = null;
        mResult = null;
        mException = exception;
    }

    /**
     * True for a 2xx status that arrived without an exception.
     */
    public boolean isSuccess() {
        if (mException != null || mStatus == null) {
            return false;
        }
        int code = mStatus.getStatusCode();
        return code >= 200 && code < 300;
    }

    public JSONObject getJSON() throws JSONException {
        return new JSONObject(mResult);
    }

    public JSONArray getJSONArray() throws JSONException {
        return new JSONArray(mResult);
    }

    public StatusLine getStatus() {
        return mStatus;
    }

    public String getResult() {
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * A status the server answered with other than 2xx, with the JSON body it sent, if any.
     */
    public static class ResponseException extends Carnival.CarnivalException {
        private final StatusLine mStatus;
        private final JSONObject mResponse;

        public ResponseException(StatusLine status, JSONObject response) {
            super(status + (response == null ? "" : " " + response));
            mStatus = status;
            mResponse = response;
        }

        public StatusLine getStatus() {
            return mStatus;
        }

        public JSONObject getResponse() {
            return mResponse;
        }
    }
}
