/*
 * Singleton that sends one log payload string per call as a synchronous OkHttp POST on the
 * caller's thread. Request headers come from a cached Headers object, which initHttpHeaders fills
 * or buildHttpHeaders refreshes. buildHttpHeaders asks the Flutter side over the method channel on
 * the main thread, then writes the result into both the cache and the shared ConfigModel.
 * reportLogs sends only when the ConfigModel holds a non-empty header map; otherwise it starts a
 * refresh and returns false. A report counts as successful only for a 2xx response whose JSON body
 * has a "code" equal to Constants.Http.CODE_SUCCESS.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.http;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.NetworkTrackPlugin;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.models.ConfigModel;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.Constants;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.MainHandler;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.StringUtils;
import com.elvishew.xlog.XLog;
import com.google.gson.reflect.TypeToken;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * HTTP 请求管理器
 * <p>
 * 负责日志数据的网络上报，通过 POST 请求发送到指定的服务器。
 * 采用同步请求方式。
 * <p>
 * 使用单例模式，统一管理 HTTP 客户端和请求头。
 */
public class HttpManager {
    /**
     * Declared volatile so that the double-checked locking in getInstance never lets another
     * thread see a reference to a half-built instance.
     */
    private static volatile HttpManager instance;
    /**
     * Built once with 30-second connect, read and write timeouts. It stays null if building
     * throws, and reportLogs then tries to build it again.
     */
    private OkHttpClient client;
    /**
     * Cached headers, null until initHttpHeaders or the Flutter callback sets them. When set,
     * reportLogs uses them in preference to the map in ConfigModel.
     */
    private Headers headers;

    /**
     * 私有构造函数（单例模式）
     */
    private HttpManager() {
        initHttpClient();
    }

    /**
     * 获取 HttpManager 单例实例（双重检查锁定）
     *
     * @return HttpManager 实例
     */
    public static HttpManager getInstance() {
        // The first check skips the lock on the common path once the instance exists.
        if (instance == null) {
            synchronized (HttpManager.class) {
                // The second check, made under the lock, stops two threads that both passed the
                // first check from each creating an instance.
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化 HTTP 客户端（不包含请求头）
     * <p>
     * 配置超时时间
     */
    private void initHttpClient() {
        try {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .build();
        } catch (Exception e) {
            XLog.e(e);
        }
    }

    /**
     * 初始化 HTTP 请求头
     * <p>
     * 将传入的请求头配置保存，后续请求时使用。
     *
     * @param configHeaders 请求头配置
     */
    public void initHttpHeaders(Map<String, String> configHeaders) {
        // A null or empty map returns early and keeps whatever headers were cached before.
        if (configHeaders == null || configHeaders.isEmpty()) {
            return;
        }
        try {
            Headers.Builder headerBuilder = new Headers.Builder();
            for (String key : configHeaders.keySet()) {
                String value = configHeaders.get(key);
                // Entries with null values are dropped. If OkHttp rejects a name or value, the
                // exception is caught below and the previous cache is kept.
                if (value != null) {
                    headerBuilder.add(key, value);
                }
            }
            // Replaces the whole cache, so keys missing from the new map no longer go out.
            headers = headerBuilder.build();
        } catch (Exception e) {
            XLog.e(e);
        }
    }

    /**
     * 在主线程向 Flutter 端请求最新的请求头，并更新配置和缓存的 Headers
     */
    private void buildHttpHeaders() {
        // Posted to the main thread because Flutter method channel calls must be made there. The
        // method returns at once, so the reportLogs call that triggered it does not see the new
        // headers.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MethodChannel channel = NetworkTrackPlugin.getChannel();
                channel.invokeMethod(Constants.MethodName.FLUTTER_HTTP_HEADERS, null,new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        if(result != null) {
                            try {
                                // The Flutter result is read as a JSON string of a
                                // string-to-string map. Any other result type goes through its
                                // toString and will usually fail to parse, which is logged.
                                Map<String, String> configHeaders = GsonUtils.fromJson(String.valueOf(result), new TypeToken<Map<String, String>>() {}.getType());
                                if(configHeaders != null) {
                                    if (NetworkTrackManager.getInstance().getConfigModel() != null) {
                                        // Writing into the shared config is what lets the header
                                        // check in reportLogs pass on later calls.
                                        NetworkTrackManager.getInstance().getConfigModel().setHeaders(configHeaders);
                                    }
                                    try {
                                        Headers.Builder headerBuilder = new Headers.Builder();
                                        for (String key : configHeaders.keySet()) {
                                            String value = configHeaders.get(key);
                                            if (value != null) {
                                                headerBuilder.add(key, value);
                                            }
                                        }
                                        // Rebuilt the same way as initHttpHeaders: null values are
                                        // skipped and the whole cache is replaced.
                                        headers = headerBuilder.build();
                                    } catch (Exception e) {
                                        XLog.e(e);
                                    }
                                }
                            } catch(Exception e) {
                                XLog.e(e);
                            }
                        }
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {

                    }

                    @Override
                    public void notImplemented() { }
                });
            }
        });
    }
    /**
     * 上报日志数据
     * <p>
     * 通过 POST 请求将日志数据发送到配置的上报 URL。
     * 未配置请求头时不发起请求。
     *
     * @param content 要上报的日志内容（根据配置可能已压缩和加密）
     * @return true 表示上报成功，false 表示失败
     */
    public boolean reportLogs(String content) {
        // Covers the case where the client could not be built in the constructor.
        if (client == null) {
            initHttpClient();
        }
        try {
            // Never blank in practice, because getReportUrl falls back to a default address.
            String reportUrl = getReportUrl();
            if (StringUtils.isBlank(reportUrl)) {
                MainHandler.getInstance().printLog("------httpTrack: 上报任务，调用接口失败，reportUrl 为空");
                return false;
            }
            ConfigModel configModel = NetworkTrackManager.getInstance().getConfigModel();
            // The content goes out unchanged as a plain-text body. Any compression or encryption
            // is done by the caller.
            RequestBody requestBody = RequestBody.create(content, Constants.Http.MEDIA_TYPE_PLAIN);
            Request.Builder builder = new Request.Builder()
                    .url(reportUrl)
                    .post(requestBody);

            Request request;
            // 配置了请求头时才发起上报
            if (configModel != null && configModel.getHeaders() != null && !configModel.getHeaders().isEmpty()) {
                // 优先使用缓存的 Headers
                if(headers != null) {
                    // Replaces every header on the builder with the cached set.
                    builder.headers(headers);
                } else if(configModel.getHeaders() != null && !configModel.getHeaders().isEmpty()) {
                    // 没有缓存的 Headers 时重新获取，本次直接使用配置中的请求头
                    buildHttpHeaders();
                    Map<String, String> configHeaders = configModel.getHeaders();
                    if (configHeaders.isEmpty()) {
                        Map<String, Object> params = new HashMap<>(3);
                        params.put("content", "header is empty");
                        NetworkTrackManager.getInstance().reportEvent("b13568", "bk_app_interface_request_header_empty_sys", params);
                    }
                    for(String key: configModel.getHeaders().keySet()) {
                        String value = configHeaders.get(key);
                        if (value != null) {
                            builder.addHeader(key, value);
                        }
                    }
                }
                request = builder.build();
                // execute blocks until the response or a timeout. try-with-resources closes the
                // response on every path, including the early return.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            // The body can be read only once, so it is kept in s.
                            String s = response.body().string();
                            if (StringUtils.isNotBlank(s)) {
                                String trim = s.trim();
                                if (!trim.isEmpty()) {
                                    // The untrimmed text is parsed; trim is used only to test for
                                    // emptiness. optString turns a numeric code into its string
                                    // form, for example 200 into "200", and a body with no code
                                    // yields "-1".
                                    JSONObject result = new JSONObject(s);
                                    String code = result.optString("code", "-1");
                                    return Constants.Http.CODE_SUCCESS.equals(code);
                                }
                            }
                        }
                    }
                }
                // Reached on a non-2xx status, a missing body or a blank body.
                return false;
            }
            // The config has no usable header map, so a refresh is requested in the hope that the
            // next run has headers.
            buildHttpHeaders();
            MainHandler.getInstance().printLog("------httpTrack: 上报任务，调用接口失败，headers 为空");
            return false;
        } catch (Exception e) {
            XLog.e(e);
            Map<String, Object> params = new HashMap<>(3);
            params.put("content", e.toString());
            NetworkTrackManager.getInstance().reportEvent("b13569", "bk_app_interface_request_error_sys", params);
            return false;
        }
    }

    /**
     * 获取上报URL
     *
     * @return 上报URL
     */
    private String getReportUrl() {
        ConfigModel configModel = NetworkTrackManager.getInstance().getConfigModel();
        // A null config or a blank configured URL both fall back to the built-in address.
        String reportUrl = configModel != null ? configModel.getReportUrl() : null;
        if (StringUtils.isBlank(reportUrl)) {
            reportUrl = "https://api-data.example/log/pivot/report_app_metrics";
        }
        return reportUrl;
    }
}
