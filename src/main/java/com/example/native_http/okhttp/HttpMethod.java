package com.example.native_http.okhttp;

/** The request methods that getData supports. */
public enum HttpMethod {
  GET,
  POST
}
