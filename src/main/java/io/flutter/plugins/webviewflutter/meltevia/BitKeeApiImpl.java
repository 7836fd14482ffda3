/*
 * Bridges a Flutter MethodChannel to the native offline web cache, network-URL collection and
 * script-injection settings. setup creates the channel and a main-thread Handler. Its handler
 * dispatches each incoming method name to a helper and answers with a boolean. Names are matched
 * ignoring case, except openCollect. The static helpers send events back to Dart through call,
 * which posts invokeMethod on the main looper and does nothing until setup has run. All state is
 * static and shared: the collect flag, the intercept URL list, and a per-URL record of sent inject
 * events.
 */
package io.flutter.plugins.webviewflutter.meltevia;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.webkit.WebViewFeature;

import com.elvishew.xlog.XLog;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.BKAndroidUserScriptManager;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.WebCacheManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.LogUtils;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitKeeApiImpl {
    /**
     * Null until setup; every outgoing path checks it before sending.
     */
    private static MethodChannel channel;
    /**
     * Main-looper Handler created at the end of setup; call posts through it because channel calls
     * must run on the platform thread.
     */
    private static Handler mHandler;
    /**
     * Records URLs already reported by sendOnInjectJSEvent, so each URL is reported once per
     * process.
     */
    private static Map<String, Boolean> injectedJSMap = new HashMap<>();
    public static boolean collectNetUrl = false;
    /**
     * Filled by openCollect; the list only grows and keeps duplicates, and the flag is never
     * turned off here.
     */
    public static List<String> interceptUrls = new ArrayList<>();

    public static void setup(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "dev.flutter.meltevia.plugin.channel");
        channel.setMethodCallHandler((call, result) -> {

            // Matched case-sensitively, unlike the other names; the "data" argument must be a list
            // of strings.
            if ("openCollect".equals(call.method)) {
                Log.d("---openCollect", "打开 日志收集系统");
                List<String> urls = call.argument("data");
                if (urls != null && !urls.isEmpty()) {
                    interceptUrls.addAll(urls);
                    Log.d("---openCollect", "拦截长度 " + BitKeeApiImpl.interceptUrls.size());
                }
                BitKeeApiImpl.collectNetUrl = true;
                result.success(true);
            } else if ("offlineInit".equalsIgnoreCase(call.method)) {
                result.success(onOfflineResourceInit(call));
            } else if ("initOfflineBasicInfo".equalsIgnoreCase(call.method)) {
                result.success(onOfflineResourceInitBasicInfo(call));
            } else if ("stopOffline".equalsIgnoreCase(call.method)) {
                result.success(stopOffline(call));
            } else if ("restart".equalsIgnoreCase(call.method)) {
                result.success(restart(call));
            } else if ("setupInterceptWebView".equalsIgnoreCase(call.method)) {
                result.success(setupInterceptWebView(call));
            } else if ("getOfflineReadyStatus".equalsIgnoreCase(call.method)) {
                result.success(getOfflineReadyStatus(call));
            } else if ("setSyncInjectCoreJSState".equalsIgnoreCase(call.method)) {
                result.success(setSyncInjectCoreJSState(call));
            } else if ("setInjectJSState".equalsIgnoreCase(call.method)) {
                // Always answers false and changes nothing.
                result.success(false);
            } else if ("isSupportWebviewSyncInject".equalsIgnoreCase(call.method)) {
                // Tells Dart whether BKAndroidUserScriptManager will use document-start
                // registration rather than its fallback client.
                result.success(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT));
            } else if ("syncWalletAccount".equalsIgnoreCase(call.method)) {
                // The argument must be a String or null; any other type throws a
                // ClassCastException out of the handler.
                String accountJS = (String) call.arguments;
                result.success(syncWalletAccount(accountJS));
            } else {
                // Unknown method names answer true rather than reporting them as not implemented.
                result.success(true);
            }

        });

        mHandler = new Handler(Looper.getMainLooper());
    }

    public static void sendOnInjectJSEvent(String url, String state, Long time) {
        try {
            /// 日志收集系统->账底注入信息
            if (channel == null) {
                return;
            }
            if (injectedJSMap == null) {
                return;
            }
            // A URL already marked true is skipped; the mark is written only after the event is
            // posted.
            if (injectedJSMap.containsKey(url) && injectedJSMap.get(url)) {
                return;
            }
            Map<String, Object> map = new HashMap<>(2);
            map.put("type", state);
            map.put("period", time);
            call("onInjectJS", map);
            injectedJSMap.put(url, true);
        } catch (Exception e) {
            Log.e("---tag", e.toString());
        }
    }

    public static void sendOnInterceptEvent(String url) {
        try {
            if (channel == null) {
                return;
            }
            if (url == null) {
                return;
            }
            Map<String, Object> map = new HashMap<>(2);
            map.put("data", url);
            call("onInterceptUrl", map);
        } catch (Exception e) {
            Log.e("---tag", e.toString());
        }
    }

    public static void onCloseWindow() {
        call("onCloseWindow", null);
    }

    public static void onOfflineStatusOpen() {
        call("onOfflineStatusOpen", true);
    }


    /**
     * Events with a blank id or name are dropped; eventExtMap is added only for non-empty params,
     * and the whole map is sent as a JSON string.
     */
    public static void reportEvent(String eventId, String eventName, Map<String, Object> params) {
        if (StringUtils.isBlank(eventId))
            return;
        if (StringUtils.isBlank(eventName))
            return;
        try {
            Map<String, Object> localMap = new HashMap<>();
            localMap.put("eventId", eventId);
            localMap.put("eventName", eventName);
            if (params != null && !params.isEmpty()) {
                localMap.put("eventExtMap", params);
            }
            call("reportEvent", GsonUtils.toJson(localMap));
        } catch (Exception e) {
            XLog.e(e);
        }
    }

    public static void consoleLog(String message) {
        try {
            call("consoleLog", message);
        } catch (Exception e) {
            XLog.e(e);
        }
    }

    /**
     * Safe to call from any thread: the invocation is posted to the main looper and channel is
     * checked again when it runs.
     */
    public static void call(String method, Object arguments) {
        if (channel == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (channel == null) {
                        return;
                    }
                    channel.invokeMethod(method, arguments);
                } catch (Exception e) {
                    Log.e("---tag", e.toString());
                }
            }
        });
    }

    /**
     * Expects a non-blank JSON String; true means WebCacheManager.init returned without throwing.
     */
    private static boolean onOfflineResourceInit(MethodCall call) {
        try {
            if (call == null || call.arguments == null) {
                return false;
            }
            String json = (String) call.arguments;
            if (StringUtils.isBlank(json)) {
                return false;
            }
            WebCacheManager.getInstance().init(json);
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean onOfflineResourceInitBasicInfo(MethodCall call) {
        try {
            if (call == null || call.arguments == null) {
                return false;
            }
            String info = (String) call.arguments;
            if (StringUtils.isBlank(info)) {
                return false;
            }
            WebCacheManager.getInstance().initBasicInfo(info);
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean stopOffline(MethodCall call) {
        try {
            WebCacheManager.getInstance().stopOffline();
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }


    private static boolean restart(MethodCall call) {
        try {
            WebCacheManager.getInstance().restart();
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean setupInterceptWebView(MethodCall call) {
        try {
            if (call.arguments == null) {
                return false;
            }
            // The argument must be an integer: 1 turns interception on, any other number turns it
            // off, and a non-integer throws, is logged, and answers false.
            int jsonNumber = (int) call.arguments;
            boolean isYes = (jsonNumber == 1);
            WebCacheManager.setInterceptWebView(isYes);
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean getOfflineReadyStatus(MethodCall call) {
        try {
            return WebCacheManager.getInstance().isReady();
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean setSyncInjectCoreJSState(MethodCall call) {
        try {
            if (call.arguments == null) {
                return false;
            }
            int jsonNumber = (int) call.arguments;
            boolean isYes = (jsonNumber == 1);
            // Writes the public field directly, with the same effect as setSyncInjectCorejs; 1
            // enables injection, 0 disables it.
            BKAndroidUserScriptManager.getInstance().syncInjectCorejs = isYes;
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }

    private static boolean syncWalletAccount(String accountJS) {
        try {
            // Answers true even when the manager ignores the script because syncInjectCorejs is
            // false.
            BKAndroidUserScriptManager.getInstance().saveAccountJS(accountJS);
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
            return false;
        }
    }


}
