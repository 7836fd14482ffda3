package com.LanleTor.sg.delegates;

import android.content.Context;

import java.util.HashMap;

/**
 * Sends one HTTP request to route and answers through the callback. config may carry
 * "connectTimeout" in seconds.
 */
public interface IHttpRequest {
    void doRequest(Context context, String route, String method, HashMap<String, Object> data,
                   HashMap<String, String> headers, HashMap<String, Object> config,
                   IHttpRequestCallback callback);
}
