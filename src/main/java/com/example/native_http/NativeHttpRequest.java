/*
 * Sends the terminal-risk SDK's requests with OkHttpUtils and turns the asynchronous answer into a
 * callback. data becomes the params and the headers are copied, while a numeric "connectTimeout"
 * sets the connect timeout in seconds. "POST" sends the params as a JSON body, and any other
 * method sends a GET with a query string. A 2xx body is parsed as a JSON object and converted with
 * SecondPartyReflects.jsonObjectToHashMap. Every failure reaches error with code "-1".
 */
package com.example.native_http;

import android.content.Context;

import com.LanleTor.sg.delegates.IHttpRequest;
import com.LanleTor.sg.delegates.IHttpRequestCallback;
import com.LanleTor.sg.terminalrisk.SecondPartyReflects;
import com.example.native_http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/** The terminal-risk SDK's HTTP requests, sent with OkHttpUtils: the route is the URL. */
public class NativeHttpRequest implements IHttpRequest {

  @Override
  public void doRequest(Context context, String route, String method, HashMap<String, Object> data,
                        HashMap<String, String> headers, HashMap<String, Object> config,
                        IHttpRequestCallback callback) {
    try {
      OkHttpUtils builder = OkHttpUtils.builder().url(route).addParam(data);
      if (headers != null) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
          builder.addHeader(header.getKey(), header.getValue());
        }
      }
      if (config != null && config.get("connectTimeout") instanceof Number) {
        builder.connectTimeout(((Number) config.get("connectTimeout")).longValue());
      }
      if ("POST".equals(method)) {
        builder.post(true);
      } else {
        builder.get();
      }
      builder.async(new OkHttpUtils.ICallBack() {
        @Override
        public void onSuccessful(Call call, String body) {
          try {
            callback.success(SecondPartyReflects.jsonObjectToHashMap(new JSONObject(body)));
          } catch (Exception e) {
            callback.error("-1", e.toString(), null);
          }
        }

        @Override
        public void onFailure(Call call, String errorMsg) {
          callback.error("-1", errorMsg, null);
        }
      });
    } catch (Exception e) {
      // Errors raised while building the request, such as a route HttpUrl can't parse, go through
      // the same callback on the calling thread instead of being thrown.
      callback.error("-1", e.toString(), null);
    }
  }
}
