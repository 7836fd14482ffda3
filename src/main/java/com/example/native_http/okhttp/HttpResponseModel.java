package com.example.native_http.okhttp;

import org.json.JSONObject;

/** The envelope that getData answers: the response data, the request's id and a code. */
public class HttpResponseModel {
  private final String data;
  private final Object requestId;
  private final int code;

  public HttpResponseModel(String data, Object requestId, int code) {
    this.data = data;
    this.requestId = requestId;
    this.code = code;
  }

  /** The envelope as JSON text, or null when it can't be built. */
  public String toJsonString() {
    try {
      JSONObject object = new JSONObject();
      object.put("data", data);
      object.put("requestId", requestId == null ? JSONObject.NULL : requestId);
      object.put("code", code);
      return object.toString();
    } catch (Exception e) {
      return null;
    }
  }
}
