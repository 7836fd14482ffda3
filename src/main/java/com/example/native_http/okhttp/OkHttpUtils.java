/*
 * Builds one OkHttp request step by step and sends it asynchronously. url, addParam and addHeader
 * only collect values, and get or post then builds the Request from them, so those calls must come
 * first. async needs get or post to have run before it. Params and headers keep insertion order in
 * LinkedHashMaps. A GET appends the params as query parameters, while a POST sends them as a JSON
 * object or a form. Every instance shares one OkHttpClient unless connectTimeout derives one of
 * its own.
 */
package com.example.native_http.okhttp;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** A small builder over one shared OkHttpClient: url, params and headers, then GET or POST. */
public class OkHttpUtils {
  /**
   * Shared by all instances so requests reuse one connection pool and dispatcher. A client from
   * newBuilder keeps sharing both.
   */
  private static final OkHttpClient CLIENT = new OkHttpClient();
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  public interface ICallBack {
    void onSuccessful(Call call, String data);

    void onFailure(Call call, String errorMsg);
  }

  private String url;
  private final Map<String, Object> params = new LinkedHashMap<>();
  private final Map<String, String> headers = new LinkedHashMap<>();
  private Request request;
  private OkHttpClient client = CLIENT;

  public static OkHttpUtils builder() {
    return new OkHttpUtils();
  }

  public OkHttpUtils url(String url) {
    this.url = url;
    return this;
  }

  public OkHttpUtils addParam(Map<String, Object> params) {
    if (params != null) {
      this.params.putAll(params);
    }
    return this;
  }

  public OkHttpUtils addHeader(String key, String value) {
    headers.put(key, value);
    return this;
  }

  /** The connect timeout of this request, in seconds. */
  public OkHttpUtils connectTimeout(long seconds) {
    // For example, connectTimeout(5) gives this instance a client that waits up to 5 s to connect.
    // The other timeouts keep the shared client's values.
    client = CLIENT.newBuilder().connectTimeout(seconds, TimeUnit.SECONDS).build();
    return this;
  }

  /** A GET with the params as the query string. */
  public OkHttpUtils get() {
    HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
    for (Map.Entry<String, Object> param : params.entrySet()) {
      // String.valueOf turns a null value into the text "null" and any other object into its
      // toString form.
      urlBuilder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
    }
    request = newRequest(urlBuilder.build().toString()).get().build();
    return this;
  }

  /** A POST with the params as a JSON body, or as a form when isJsonPost is false. */
  public OkHttpUtils post(boolean isJsonPost) {
    RequestBody body;
    if (isJsonPost) {
      body = RequestBody.create(new JSONObject(params).toString(), JSON);
    } else {
      FormBody.Builder form = new FormBody.Builder();
      for (Map.Entry<String, Object> param : params.entrySet()) {
        form.add(param.getKey(), String.valueOf(param.getValue()));
      }
      body = form.build();
    }
    request = newRequest(url).post(body).build();
    return this;
  }

  private Request.Builder newRequest(String requestUrl) {
    Request.Builder builder = new Request.Builder().url(requestUrl);
    for (Map.Entry<String, String> header : headers.entrySet()) {
      builder.addHeader(header.getKey(), header.getValue());
    }
    return builder;
  }

  /** Sends the request; a non-2xx answer or a transport error reaches onFailure. */
  public void async(ICallBack callBack) {
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(@NonNull Call call, @NonNull IOException e) {
        callBack.onFailure(call, e.toString());
      }

      @Override
      public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
          // Both callbacks run on OkHttp's threads, not the main thread. The response is closed
          // after its body is read, and an error status reaches onFailure as "HTTP ", the code and
          // the body, for example "HTTP 404 " followed by the page.
          String body = r.body() == null ? "" : r.body().string();
          if (r.isSuccessful()) {
            callBack.onSuccessful(call, body);
          } else {
            callBack.onFailure(call, "HTTP " + r.code() + " " + body);
          }
        }
      }
    });
  }
}
