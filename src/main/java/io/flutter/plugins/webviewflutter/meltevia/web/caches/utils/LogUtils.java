/*
 * Writes debug messages and throwables to Android's log under the WebCaches tag.
 */
package io.flutter.plugins.webviewflutter.meltevia.web.caches.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "WebCaches";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(Throwable e) {
        // The throwable's string is used as the message, and the stack trace is logged with it.
        Log.e(TAG, String.valueOf(e), e);
    }
}
