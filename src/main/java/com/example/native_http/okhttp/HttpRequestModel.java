package com.example.native_http.okhttp;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The request that Dart sends to getData as one JSON string. */
public class HttpRequestModel {
  public HttpMethod method;
  public String url;
  public Map<String, Object> queryParameters = new HashMap<>();
  public Map<String, Object> parameters = new HashMap<>();
  public Object requestId;

  /** Fills this model from the JSON text; malformed JSON or an unknown method throws. */
  public HttpRequestModel fromJson(String json) throws Exception {
    JSONObject object = new JSONObject(json);
    method = HttpMethod.valueOf(object.optString("method", "GET").toUpperCase());
    url = object.getString("url");
    queryParameters = toMap(object.optJSONObject("queryParameters"));
    parameters = toMap(object.optJSONObject("parameters"));
    requestId = object.opt("requestId");
    return this;
  }

  private static Map<String, Object> toMap(JSONObject object) {
    Map<String, Object> map = new HashMap<>();
    if (object != null) {
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, object.opt(key));
      }
    }
    return map;
  }
}
