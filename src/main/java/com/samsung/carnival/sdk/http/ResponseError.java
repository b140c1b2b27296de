/*
 * Wraps a failed request as a CarnivalException, built either from an HTTP status line with an
 * optional JSON body or from a caught exception. getMessage, toString and flushErrors all read
 * that stored exception.
 */
package com.samsung.carnival.sdk.http;

import com.samsung.carnival.sdk.Carnival;

import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseError {

    public Carnival.CarnivalException mException = null;

    public ResponseError(StatusLine statusLine) {
        init(statusLine, null);
    }

    public ResponseError(StatusLine statusLine, String jsonObject) {
        init(statusLine, jsonObject);
    }

    public ResponseError(Exception exception) {
        // Non-SDK exceptions are wrapped so callers see only the CarnivalException hierarchy.
        if (exception instanceof Carnival.CarnivalException) {
            mException = (Carnival.CarnivalException) exception;
        } else {
            mException = new Carnival.InternalException(exception);
        }
    }

    private void init(StatusLine statusLine, String jsonObject) {
        try {
            // A body that does not parse as a JSON object throws here, and the InternalException
            // then replaces the status-based error.
            JSONObject json = jsonObject == null ? null : new JSONObject(jsonObject);
            mException = new Response.ResponseException(statusLine, json);
        } catch (JSONException e) {
            mException = new Carnival.InternalException(e);
        }
    }

    public Exception getException() {
        return mException;
    }

    public void flushErrors() throws Carnival.CarnivalException {
        // Every constructor sets mException, so this rethrows whatever error was recorded.
        throw mException;
    }

    public String getMessage() {
        return getException().getMessage();
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
