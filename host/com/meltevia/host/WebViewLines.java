/*
 * Plays the WebView side for the WebView plug-in's hooks. One WebView is created on first use or
 * on "setup", passed to BKWebViewHooks.setUp, and then driven by calling the client objects it
 * carries. A "load" or "request" line asks the WebViewClient to intercept the URL and reports the
 * response's MIME type and body. "run", "console" and "close" drive script running and the
 * WebChromeClient. The evaluateJavascript override records each script in evaluated, and each line
 * drains that list into its printed output after pumping the main looper.
 */
package com.meltevia.host;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import io.flutter.plugins.webviewflutter.BKWebViewHooks;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
/**
 * The WebView line: plays the WebView engine for the plug-in's hooks.
 * <pre>
 * {"webview":{"setup":true}}                         new WebView set up by the plug-in
 * {"webview":{"load":"https://h/index.html","headers":{"bgw-chains":"trx"}}}
 *                                                    shouldInterceptRequest (main frame), then onPageStarted
 * {"webview":{"request":"https://h/js/app.js"}}      shouldInterceptRequest only (a sub-resource)
 * {"webview":{"run":"injectJS4All"}}                 runs a script through the plug-in
 * {"webview":{"console":"text"}} / {"webview":{"close":true}}   WebChromeClient callbacks
 * </pre>
 * Prints {"webview":{"mimeType":..,"body":..,"evaluated":[scripts evaluated since the last line]}}.
 */
class WebViewLines {
    private final Host host;
    /**
     * Cleared after each printed line. Scripts evaluated late, after their line was printed, show
     * up with the next line.
     */
    private final List<String> evaluated = new ArrayList<>();
    private WebView webView;

    WebViewLines(Host host) {
        this.host = host;
    }

    void handle(JSONObject line) throws Exception {
        // A "setup" line replaces the WebView and drops whatever the hooks kept on the old one.
        // Any first line also creates a WebView, so "request" works without a prior setup line.
        if (webView == null || line.optBoolean("setup")) {
            webView = new WebView(host.activity) {
                @Override
                public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                    evaluated.add(script);
                    super.evaluateJavascript(script, resultCallback);
                }
            };
            BKWebViewHooks.setUp(webView);
        }
        Map<String, Object> out = new HashMap<>();
        // "load" wins when both keys are present. With neither key, url is null and the whole
        // request step is skipped.
        String url = line.has("load") ? line.getString("load") : line.optString("request", null);
        if (url != null) {
            Map<String, String> headers = new HashMap<>();
            JSONObject h = line.optJSONObject("headers");
            if (h != null) {
                // h::keys adapts the key Iterator to an Iterable for the for-each loop. It can be
                // walked only once.
                for (String key : (Iterable<String>) h::keys) {
                    headers.put(key, h.getString(key));
                }
            }
            boolean mainFrame = line.has("load");
            if (mainFrame) {
                // The steps follow a real page load: loadUrl, then interception of the main-frame
                // request, then onPageStarted.
                webView.loadUrl(url, headers);
            }
            WebResourceResponse response = webView.getWebViewClient()
                    .shouldInterceptRequest(webView, request(url, headers, mainFrame));
            // A null response means the WebView would fetch the URL itself. Both fields then print
            // as JSON null.
            out.put("mimeType", response == null ? JSONObject.NULL : response.getMimeType());
            out.put("body", response == null ? JSONObject.NULL : read(response.getData()));
            if (mainFrame) {
                webView.getWebViewClient().onPageStarted(webView, url, null);
            }
        }
        if (line.has("run")) {
            BKWebViewHooks.runScript(webView, line.getString("run"));
            // Asset scripts are loaded on the plug-in's pool and evaluated on the main looper.
            long deadline = System.currentTimeMillis() + line.optLong("timeout", 5000);
            while (evaluated.isEmpty() && System.currentTimeMillis() < deadline) {
                host.idle();
                Thread.sleep(5);
            }
        }
        if (line.has("console")) {
            webView.getWebChromeClient().onConsoleMessage(
                    new ConsoleMessage(line.getString("console"), "", 0, ConsoleMessage.MessageLevel.LOG));
        }
        if (line.optBoolean("close")) {
            webView.getWebChromeClient().onCloseWindow(webView);
        }
        // A last idle runs what the callbacks posted, so their scripts are recorded before the
        // list is copied.
        host.idle();
        // The copy is taken before clear, because the output map would otherwise hold the emptied
        // list.
        out.put("evaluated", new ArrayList<>(evaluated));
        evaluated.clear();
        host.print(new JSONObject(Host.map("webview", out)));
    }

    /**
     * Every request is a GET that is neither a redirect nor a gesture. It carries the same headers
     * map that was passed to loadUrl.
     */
    private static WebResourceRequest request(String url, Map<String, String> headers, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
