/*
 * Process-wide singleton that loads JavaScript from the app's Flutter assets, caches it by key and
 * injects it into WebViews. getJSContent fills the cache: a known key or an "inject_*.js" name is
 * read on a worker thread and handed to the callback on the main thread, while any other string is
 * treated as literal script and may be stored as the account script. injectJS later evaluates the
 * account script, the all-chains script and, unless BKAndroidUserScriptManager's syncInjectCorejs
 * flag is set, chain scripts chosen by currentChain. currentChain is set by saveChainFromHeader
 * from the "bgw-chains" request header.
 */
package io.flutter.plugins.webviewflutter.pools;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import io.flutter.plugins.webviewflutter.BKAndroidUserScriptManager;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WebViewPools {

    /**
     * Cache keys; getNameByJs maps each one to its asset file name.
     */
    public static final String INJECT_JS_ALL = "injectJS4All";
    public static final String INJECT_JS_TRX = "injectJS4TRX";
    public static final String INJECT_JS_VS = "injectJS4VS";
    public static final String INJECT_JS_KHT = "injectJS4KHT";
    public static final String INJECT_JS_APT = "injectJS4APT";

    public static String inject_all_content;
    public static String inject_trx_content;
    public static String inject_kht_content;
    public static String inject_vs_content;
    public static String inject_apt_content;
    /**
     * Compared exactly with config.js after its lines are joined with no separators; a match sets
     * isTest.
     */
    public static String config_dev_content = "{\"config\":\"dev\"}//release or dev";

    /**
     * getStrFromAsset prefixes script names with the test or normal chain root depending on isTest
     * at read time, and config names with config_path.
     */
    public static String core_js_path = "flutter_assets/packages/core_js/assets/chain/";
    public static String core_js_test_path = "flutter_assets/packages/core_js_test/assets/chain/";
    public static String config_path = "flutter_assets/assets/json/";
    /**
     * Set to true before config.js is read, so a failed read is not retried.
     */
    public static boolean isInitConfig = false;
    public static boolean isTest = false;

    public static final String HEADER_CURRENT_CHAIN = "bgw-chains";

    /**
     * Posts loaded-script callbacks back onto the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Has 2 core threads and up to 5 in total, with a queue of 10; extra threads retire after 60
     * idle seconds. Once 5 tasks run and 10 wait, AbortPolicy makes the 16th execute throw
     * RejectedExecutionException.
     */
    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
        2, 5, 60, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(10), Executors.defaultThreadFactory(),
        new ThreadPoolExecutor.AbortPolicy());

    /**
     * volatile so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private volatile static WebViewPools instance;

    /**
     * Concurrent map because worker threads write loaded scripts while injectJS reads them.
     */
    private Map<String, String> jsMap = new ConcurrentHashMap<>();
    private String accountJs;
    private String currentChain;

    /**
     * The keys are seeded with empty strings so containsKey accepts these names and the blank
     * check loads each one on first request.
     */
    private WebViewPools() {
        jsMap.put(INJECT_JS_ALL, "");
        jsMap.put(INJECT_JS_TRX, "");
        jsMap.put(INJECT_JS_VS, "");
        jsMap.put(INJECT_JS_KHT, "");
        jsMap.put(INJECT_JS_APT, "");
    }

    public static WebViewPools getInstance() {
        if (instance == null) {
            synchronized (WebViewPools.class) {
                if (instance == null) {
                    instance = new WebViewPools();
                }
            }
        }
        return instance;
    }

    public interface JSContentCallback {
        void getContent(String content);
    }



    public void getJSContent(String name, AssetManager assetManager, JSContentCallback callback) {
        if (StringUtils.isBlank(name)) {
            return;
        }
        // A name such as "inject_x.js" also qualifies; getNameByJs passes it through unchanged,
        // and it is cached under that name.
        if (jsMap.containsKey(name) || (name.startsWith("inject_") && name.endsWith(".js"))) {

            if (!isInitConfig) {
                try {
                    // 初始化配置文件
                    isInitConfig = true;
                    String configStr = getStrFromAsset("config.js", assetManager, true);
                    // getStrFromAsset returns "" on a read failure, which does not match, so
                    // isTest becomes false.
                    isTest = configStr.equals(config_dev_content);
                } catch (Exception e) {
                    // 读取失败时保持当前环境
                }
            }

            // A blank cached value is reloaded on every request, so a missing asset is read again
            // each time.
            if (jsMap.get(name) == null || StringUtils.isBlank(jsMap.get(name))) {
                Runnable runnable = () -> {
                    String content = getStrFromAsset(getNameByJs(name), assetManager);
                    // Two overlapping requests for the same name both load it, and the later put
                    // wins.
                    jsMap.put(name, content);
                    mainHandler.post(() -> {
                        if (callback != null) {
                            callback.getContent(jsMap.get(name));
                        }
                    });
                };
                // When the pool is saturated, the RejectedExecutionException propagates to the
                // caller of getJSContent.
                threadPool.execute(runnable);
            } else {
                Log.v("isInitConfig", "path: " + name);
                if (callback != null) {
                    // On a cache hit the callback runs synchronously on the caller's thread, not
                    // through mainHandler.
                    callback.getContent(jsMap.get(name));
                }
            }

        } else {
            // Any other name is script text itself, returned unchanged.
            saveAccountJSIfNeed(name);
            if (callback != null) {
                callback.getContent(name);
            }
        }
    }

    /**
     * Unknown names fall through unchanged so "inject_*.js" names are read from assets as given.
     */
    private String getNameByJs(String name) {
        switch (name) {
            case INJECT_JS_ALL:
                return "inject_all.js";
            case INJECT_JS_TRX:
                return "inject_trx.js";
            case INJECT_JS_VS:
                return "inject_vs.js";
            case INJECT_JS_KHT:
                return "inject_khc.js";
            case INJECT_JS_APT:
                return "inject_apt.js";
            default:
                return name;
        }
    }

    private String getStrFromAsset(String name, AssetManager assetManager) {
        return getStrFromAsset(name, assetManager, false);
    }
        /**
         * Script lines keep their line breaks; a config file's lines are joined with none, so
         * "a\nb" becomes "ab". An IOException yields "", or the text read before the failure.
         */
        private static String getStrFromAsset(String name, AssetManager assetManager, boolean isConfig) {
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            // Example: with isTest true, "inject_all.js" opens
            // "flutter_assets/packages/core_js_test/assets/chain/inject_all.js"; with isConfig,
            // "config.js" opens "flutter_assets/assets/json/config.js".
            String path = (isTest ? core_js_test_path: core_js_path) + name;
            if(isConfig){
                path = config_path + name;

            }
            Log.v("isInitConfig", "path: " + path);
            is = assetManager.open(path);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line).append(isConfig ? "" : "\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public void saveAccountJSIfNeed(String js) {

        try {
            if (js != null && js.length() > 0) {
                // Only these two exact prefixes match, so leading whitespace or other spacing
                // around "=" means nothing is stored. A match is saved both to
                // BKAndroidUserScriptManager and to accountJs, which injectJS reads.
                if (js.startsWith("window.__melteviaAccount =") || js.startsWith("window.__melteviaAccount=")) {
                    Log.e("--------webview:", "WebViewPools => saveAccountJSIfNeed => js=" + js);
                    BKAndroidUserScriptManager.getInstance().saveAccountJS(js);
                    WebViewPools.getInstance().setAccountJs(js);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void injectJS(WebView webView, String url) {
        Log.e("--------webview:", "injectJS start url:" + url);
        if (url != null && url.length() > 0) {
            if (!url.toLowerCase().startsWith("https") && !url.toLowerCase().startsWith("http")) {
                // Skips injection only for non-http pages whose URL ends in the bundled core or
                // core_dark page; a null or empty url still gets injected.
                if (url.toLowerCase().endsWith("assets/chain/core_dark.html") || url.toLowerCase().endsWith("assets/chain/core.html")) {
                    Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => 本地页面,不注入 injectJS");
                    return;
                }
            }
        }


        Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => webView.hashcode=" + webView.hashCode());
        try {
            ValueCallback<String> callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => 注入js成功");
                }
            };

            {
                // The account script is evaluated first and is not wrapped by getNoRepeatJs, so it
                // runs again on every injectJS call.
                String acJS = WebViewPools.getInstance().getAccountJs();
                if (acJS != null && acJS.length() > 0) {
                    Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => 开始注入account js");

                    webView.evaluateJavascript(acJS, callback);

                    Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => 注入 account js 成功");
                }

            }


            {
                String js = jsMap.get(INJECT_JS_ALL);

                if (js != null && !js.isEmpty()) {
                    // Wrapped with the key INJECT_JS_ALL, so repeated calls on the same page run
                    // the script body only once.
                    webView.evaluateJavascript(getNoRepeatJs(INJECT_JS_ALL, js), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.e("--------" + INJECT_JS_ALL + ":", webView.toString());
                        }
                    });
                }


            }

            // 核心业务注入: (可能开关可用)

            boolean syncInjectCorejs = BKAndroidUserScriptManager.getInstance().syncInjectCorejs;

            // When syncInjectCorejs is true, only the account and all-chains scripts are injected
            // here.
            if (!syncInjectCorejs) {
                {
                    // Matching ignores case. A null, empty or "all" chain injects all four chain
                    // scripts; "TRX" injects only the trx script, "movement_testnet" uses the apt
                    // script, and an unlisted chain such as "eth" injects none.
                    if (this.currentChain != null && this.currentChain.length() > 0 && !"all".equalsIgnoreCase(this.currentChain)) {
                        if ("trx".equalsIgnoreCase(this.currentChain)) {
                            Log.e("--------webview:", "WebViewPools => injectJS => 注入 trx");
                            String js = jsMap.get(INJECT_JS_TRX);
                            if (js != null && !js.isEmpty()) {
                                webView.evaluateJavascript(getNoRepeatJs(INJECT_JS_TRX, js), callback);
                            }
                        } else if ("vs".equalsIgnoreCase(this.currentChain)) {
                            Log.e("--------webview:", "WebViewPools => injectJS => 注入 vs");
                            String js = jsMap.get(INJECT_JS_VS);
                            if (js != null && !js.isEmpty()) {
                                webView.evaluateJavascript(getNoRepeatJs(INJECT_JS_VS, js), callback);
                            }
                        } else if ("khc".equalsIgnoreCase(this.currentChain)) {
                            Log.e("--------webview:", "WebViewPools => injectJS => 注入 khc");
                            String js = jsMap.get(INJECT_JS_KHT);
                            if (js != null && !js.isEmpty()) {
                                webView.evaluateJavascript(getNoRepeatJs(INJECT_JS_KHT, js), callback);
                            }
                        } else if ("apt".equalsIgnoreCase(this.currentChain) || "movement_testnet".equalsIgnoreCase(this.currentChain)) {
                            Log.e("--------webview:", "WebViewPools => injectJS => 注入 apt");
                            String js = jsMap.get(INJECT_JS_APT);
                            if (js != null && !js.isEmpty()) {
                                webView.evaluateJavascript(getNoRepeatJs(INJECT_JS_APT, js), callback);
                            }
                        }
                    } else {
                        {
                            Log.e("--------webview:", "WebViewPools => injectJS => 注入全部");
                        }

                        {
                            String js = jsMap.get(INJECT_JS_TRX);
                            if (js != null && !js.isEmpty()) {
                                webView.evaluateJavascript(getNoRepeatJs(INJECT_JS_TRX, js), callback);
                            }
                        }


                        {
                            String js = jsMap.get(INJECT_JS_VS);
                            if (js != null && !js.isEmpty()) {
                                webView.evaluateJavascript(getNoRepeatJs(INJECT_JS_VS, js), callback);
                            }
                        }

                        {
                            String js = jsMap.get(INJECT_JS_KHT);
                            if (js != null && !js.isEmpty()) {
                                webView.evaluateJavascript(getNoRepeatJs(INJECT_JS_KHT, js), callback);
                            }
                        }

                        {
                            String js = jsMap.get(INJECT_JS_APT);
                            if (js != null && !js.isEmpty()) {
                                webView.evaluateJavascript(getNoRepeatJs(INJECT_JS_APT, js), callback);
                            }
                        }

                    }
                }
                Log.e("--------webview:", "WebViewClientFlutterApiImpl => onPageStarted => 注入js成功");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The guard flag is set before the script runs, so a script that throws partway is not rerun
     * on the same page, and its error is caught and sent to console.warn. Example: name
     * "injectJS4TRX" sets window.bk_js_injectJS4TRX on first evaluation; later evaluations return
     * early until a new page gives a fresh window.
     */
    public String getNoRepeatJs(String name, String js) {
        return "try{" +
                "" +
                "(function(){" +
                "" +
                "if(window.bk_js_"+name+"){ " +
                "console.log('bk_js_inject_all  ---- has been inject'); return;" +
                "}" +
                "window.bk_js_"+name+"=true; " +
                "" +
                js +
                " }())" +
                "}" +
                "catch(e){console.warn(e)}";
    }

    public void saveChainFromHeader(WebResourceRequest request) {
        if (request == null) {
            return;
        }
        try {
            Map<String, String> headers = request.getRequestHeaders();
            // Map lookup is case-sensitive, so only the exact key "bgw-chains" is found. A request
            // without that header leaves the previous chain in place.
            if (headers != null && !headers.isEmpty() && headers.containsKey(HEADER_CURRENT_CHAIN)) {
                String chain = headers.get(HEADER_CURRENT_CHAIN);
                Log.e("--------webview:", "WebViewPools => saveChainFromHeader => chain=" + chain);
                this.setCurrentChain(chain);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAccountJs() {
        return accountJs;
    }

    public void setAccountJs(String accountJs) {
        this.accountJs = accountJs;
    }

    public String getCurrentChain() {
        return currentChain;
    }

    /**
     * injectJS reads this value on each call to choose which chain scripts to evaluate.
     */
    public void setCurrentChain(String currentChain) {
        this.currentChain = currentChain;
    }
}
