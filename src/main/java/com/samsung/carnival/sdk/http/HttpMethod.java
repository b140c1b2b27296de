/*
 * HTTP verbs of a Request; ApiClient's helpers build GET and POST.
 */
package com.samsung.carnival.sdk.http;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
