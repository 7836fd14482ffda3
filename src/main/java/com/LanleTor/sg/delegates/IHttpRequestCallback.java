/*
 * The outcome of an IHttpRequest: success with a parsed map, or error.
 */
package com.LanleTor.sg.delegates;

import java.util.HashMap;

public interface IHttpRequestCallback {
    void success(HashMap<String, Object> data);

    void error(String code, String errorMessage, Object errorObject);
}
