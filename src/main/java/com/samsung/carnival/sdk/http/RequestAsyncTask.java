/*
 * Runs one Request off the main thread with Apache HttpClient and hands the outcome to the
 * request's callback on the main thread. doInBackground builds the method object, sets JSON
 * headers plus the request's own, and attaches the bundle as a UTF-8 body where the method allows
 * one. It then wraps either the status and body or the caught exception in a Response, which
 * onPostExecute delivers. Each run creates its own client and shuts it down when done.
 */
package com.samsung.carnival.sdk.http;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
    private static String TAG = RequestAsyncTask.class.getSimpleName();

    private Request mRequest;

    public RequestAsyncTask(Request request) {
        mRequest = request;
    }

    /**
     * Any method other than the four listed falls back to GET; the method is protected, so a
     * subclass can supply other request types.
     */
    protected HttpUriRequest createMethod(String url, HttpMethod method) {

        HttpUriRequest request;

        switch (method) {
            case POST:
                request = new HttpPost(url);
                break;
            case PUT:
                request = new HttpPut(url);
                break;
            case GET:
                request = new HttpGet(url);
                break;
            case DELETE:
                request = new HttpDelete(url);
                break;
            default:
                request = new HttpGet(url);
                break;
        }

        return request;
    }

    @Override
    protected Response doInBackground(Void... params) {
        HttpClient client = new DefaultHttpClient();
        HttpContext httpContext = new BasicHttpContext();
        HttpUriRequest httpUriRequest;

        try {
            httpUriRequest = createMethod(mRequest.getUrl(), mRequest.getMethod());
            String contentType = "application/json";
            httpUriRequest.setHeader("Content-Type", contentType);
            httpUriRequest.setHeader("Accept", contentType);

            // addHeader appends rather than replaces, so a request header named Content-Type or
            // Accept is sent alongside the JSON one set above.
            for (Header header : mRequest.getHeaders()) {
                httpUriRequest.addHeader(header);
            }

            // Of the types built here, only POST and PUT can carry a body, so GET and DELETE send
            // no bundle even when one is set.
            if (httpUriRequest instanceof HttpEntityEnclosingRequestBase &&
                    mRequest.getBundle() != null) {
                HttpEntityEnclosingRequestBase req = (HttpEntityEnclosingRequestBase) httpUriRequest;
                req.setEntity(new StringEntity(mRequest.getBundle().toString(), "UTF-8"));
            }

            Log.d(TAG, "Sending Request Url - " + httpUriRequest.getURI() +
                    " Method - " + httpUriRequest.getMethod());

            HttpResponse response = client.execute(httpUriRequest, httpContext);

            HttpEntity entity = response.getEntity();

            // The body is read whatever the status, so error bodies reach the Response too. A
            // response without a body, such as a 204, gives a null result.
            String result = entity == null ? null : EntityUtils.toString(entity);

            Log.d(TAG, "Receiving response for request Url - " + httpUriRequest.getURI() +
                    " Method - " + httpUriRequest.getMethod());
            Log.d(TAG, "Status - " + response.getStatusLine() + " Result - " + result);
            return new Response(response.getStatusLine(), result);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether connection, encoding or I/O, becomes an error Response instead
            // of being thrown, so the callback still runs.
            return new Response(e);
        } finally {
            // The body has already been read into a string, so shutting down the connection
            // manager here does not lose it.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        Request.ResponseCallback callback = mRequest.getCallback();
        // A request without a callback is sent with its result discarded.
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
