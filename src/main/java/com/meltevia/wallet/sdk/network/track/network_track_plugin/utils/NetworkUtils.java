/*
 * Reports whether an HTTP proxy is configured, checking the active network's link properties first
 * and the JVM proxy system properties second.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.ProxyInfo;
import android.text.TextUtils;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.elvishew.xlog.XLog;

import java.util.HashMap;
import java.util.Map;

public class NetworkUtils {

    public static boolean hasProxy(Context context) {
        boolean result = false;
        try {
            try {
                // Any failure in this block, such as a null context, is logged, and the check
                // falls through to the system properties.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    Network network = connectivityManager.getActiveNetwork();
                    if (network != null) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if (linkProperties != null) {
                            ProxyInfo proxyInfo = linkProperties.getHttpProxy();
                            if (proxyInfo != null) {
                                String host = proxyInfo.getHost();
                                int port = proxyInfo.getPort();
                                // A proxy counts only with a non-empty host and a non-zero port; a
                                // match returns true at once and skips the property check.
                                if (!TextUtils.isEmpty(host) && port != 0) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                XLog.e(e);
            }

            // 再检查系统属性中的代理配置
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            // Both properties must be non-empty, and the port must not be the string 0.
            if (!TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort) && !("0".equals(proxyPort))) {
                result = true;
            }
        } catch (Exception e) {
            // Reached only if reading the properties throws; the event carries the exception text
            // and an empty content type, and false is returned.
            XLog.e(e);
            Map<String, Object> map = new HashMap<>(4);
            map.put("content", e.toString());
            map.put("content_type", "");
            NetworkTrackManager.getInstance().reportEvent("b13573", "bk_app_query_proxy_config_error_sys", map);
        }
        return result;
    }
}
