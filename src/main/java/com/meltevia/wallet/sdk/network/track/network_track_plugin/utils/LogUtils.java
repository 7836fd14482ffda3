/*
 * Offers a logging call whose body is empty, so calls do nothing.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

public class LogUtils {

    public static void printLog(String msg) {
    }
}
