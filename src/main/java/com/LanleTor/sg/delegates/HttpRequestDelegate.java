/*
 * Keeps one IHttpRequest in a volatile static field. The getter returns null until it is set, and
 * each set replaces the previous one.
 */
package com.LanleTor.sg.delegates;

/**
 * Holds the one registered HTTP request implementation.
 */
public class HttpRequestDelegate {

    private static volatile IHttpRequest httpRequest;

    public static IHttpRequest getHttpRequestDelegate() {
        return httpRequest;
    }

    public static void setHttpRequestDelegate(IHttpRequest request) {
        httpRequest = request;
    }
}
