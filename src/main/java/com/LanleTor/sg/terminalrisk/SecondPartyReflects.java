/*
 * Bridges calls into two delegate services and a key manager: r01 forwards a tracking event, gsc
 * returns the encryption config string, and hr01 performs a blocking HTTP request. hr01 runs the
 * delegate's request on a new thread. The calling thread then waits on a lock object until a
 * callback stores a JSON string in a one-element array or the timeout ends. Past its first checks,
 * every hr01 outcome is a JSON string with a "success" flag of "1" or "0" and a "data" field.
 */
package com.LanleTor.sg.terminalrisk;

import com.LanleTor.sg.EncryptionKeyManager;
import com.LanleTor.sg.delegates.HttpRequestDelegate;
import com.LanleTor.sg.delegates.IHttpRequest;
import com.LanleTor.sg.delegates.IHttpRequestCallback;
import com.LanleTor.sg.delegates.ITrackReport;
import com.LanleTor.sg.delegates.TrackReportDelegate;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondPartyReflects {
    /**
     * Returns 0 after reporting, or a negative code: -1 without a route, -2 when all four payload
     * arguments are null, and -3 when no reporter is registered.
     */
    public static int r01(String route, String event, String method, String info1, String info2) {
        if (route == null) { // if there's no route, it makes no sense
            return -1;
        }

        if (event == null && method == null && info1 == null && info2 == null) { // we at least should provide one argument
            return -2;
        }

        ITrackReport trackReporter = TrackReportDelegate.getTrackReport();
        if (trackReporter == null) {
            return -3;
        }
        // Each non-null argument is wrapped alone under the key "info". A null one still yields an
        // empty map, so doReport always receives five maps plus an empty sixth.
        HashMap<String, Object> eventMap = new HashMap<>();
        if (event != null) {
            eventMap.put("info", event);
        }

        HashMap<String, Object> methodMap = new HashMap<>();
        if (method != null) {
            methodMap.put("info", method);
        }

        HashMap<String, Object> info1Map = new HashMap<>();
        if (info1 != null) {
            info1Map.put("info", info1);
        }

        HashMap<String, Object> info2Map = new HashMap<>();
        if (info2 != null) {
            info2Map.put("info", info2);
        }
        trackReporter.doReport(route, eventMap, methodMap, info1Map, info2Map, new HashMap<>());
        return 0;
    }

    public static String gsc() {
        return EncryptionKeyManager.getInstance().getEncryptionSgconfig();
    }

    /**
     * Copies only the top-level entries, so nested objects and arrays stay as org.json values.
     * JSONObject.NULL is not a Java null, so entries holding it are kept.
     */
    public static HashMap<String, Object> jsonObjectToHashMap(JSONObject jsonObject) {
        HashMap<String, Object> hashMap = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.opt(key);
            if (value != null) {  // To avoid null values from being converted
                hashMap.put(key, value);
            }
        }
        return hashMap;
    }

    /**
     * Returns null when the route is missing, when the method is not exactly "POST" or "GET" (case
     * matters), or when no request delegate is registered.
     */
    public static String hr01(String route, String method, String dataJsonStr, int timeOutSeconds) {
        String ret = null;
        if (route == null || method == null || (!method.equals("POST") && !method.equals("GET"))) {
            return ret;
        }

        final Object signal = new Object();
        final IHttpRequest httpRequest = HttpRequestDelegate.getHttpRequestDelegate();

        if (httpRequest != null) {
            try {
                // A body that is not valid JSON throws here and ends in the outer catch, giving
                // success "0" with the quoted exception message.
                JSONObject jsonObject = new JSONObject(dataJsonStr);
                final HashMap<String, Object> data = jsonObjectToHashMap(jsonObject);

                final HashMap<String, Object> config = new HashMap<>();
                config.put("connectTimeout", timeOutSeconds);

                // A one-element array lets the anonymous callback write the result that the
                // waiting thread reads.
                final String[] result = {null};
                Thread threadRequest = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        httpRequest.doRequest(null, route, method, data, null, config, new IHttpRequestCallback() {
                            @Override
                            public void success(HashMap<String, Object> data) {
                                if (data != null) {
                                    try {
                                        JSONObject retjs = new JSONObject();
                                        retjs.put("success", "1");
                                        JSONObject dataJsonObject = new JSONObject(data);
                                        // The response map is serialized and stored as a string,
                                        // so data is double encoded: a map {a=1} gives
                                        // {"success":"1","data":"{\"a\":1}"}.
                                        retjs.put("data", dataJsonObject.toString());
                                        result[0] = retjs.toString();
                                    } catch (JSONException e) {
                                        result[0] = String.format("{\"success\": \"0\", \"data\": %s}", JSONObject.quote(e.getMessage()));
                                    }
                                } else {
                                    result[0] = "{\"success\": \"1\", \"data\": \"{}\"}";
                                }
                                // The result is written before notifying, and the waiter checks it
                                // under the same lock, so a callback that finishes before the wait
                                // starts is not lost.
                                synchronized (signal) { // wake up the waiting thread
                                    signal.notify();
                                }
                            }

                            @Override
                            public void error(String s, String errorMessage, Object errorObject) {
                                if (errorMessage != null) {
                                    result[0] = String.format("{\"success\": \"0\", \"data\": %s}", JSONObject.quote(errorMessage));
                                } else {
                                    result[0] = "{\"success\": \"0\", \"data\": \"Empty Error Message\"}";
                                }
                                synchronized (signal) { // wake up the waiting thread
                                    signal.notify();
                                }
                            }
                        });
                    }
                });

                threadRequest.start(); // start http_request

                synchronized (signal) {
                    // Seconds become milliseconds, so 5 gives 5000. A timeout of 0 means wait(0),
                    // which waits without a time limit.
                    long waitTime = timeOutSeconds * 1000L;
                    try {
                        if (result[0] == null) { // the callback may already have answered
                            signal.wait(waitTime);
                        }
                        ret = result[0];
                        if (ret == null) {
                            ret = "{\"success\": \"0\", \"data\": \"wait timeout\"}";
                        }
                    } catch (InterruptedException e) {
                        ret = "{\"success\": \"0\", \"data\": \"wait interrupted\"}";
                    }
                }
            } catch (Exception e) {
                ret = String.format("{\"success\": \"0\", \"data\": %s}", JSONObject.quote(e.getMessage()));
            }
        }

        return ret;
    }
}
