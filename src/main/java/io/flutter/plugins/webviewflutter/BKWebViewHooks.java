/*
 * Installs the plug-in's own WebView clients. setUp turns on JavaScript, sets Client and
 * ChromeClient, and adds user scripts for the current chain held by WebViewPools. Client saves a
 * chain from each request's headers, tells BitKeeApiImpl about URLs that contain a watched
 * fragment while collection is on, and lets WebCacheManager answer the request. On each page
 * start, Client injects scripts and reports how long that took. ChromeClient passes window closes
 * and console messages on to BitKeeApiImpl.
 */
package io.flutter.plugins.webviewflutter;

import android.graphics.Bitmap;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.flutter.plugins.webviewflutter.meltevia.BitKeeApiImpl;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.WebCacheManager;
import io.flutter.plugins.webviewflutter.pools.WebViewPools;

/**
 * WebView 的离线包拦截、脚本注入和日志收集入口
 */
public class BKWebViewHooks {

    /**
     * 设置 WebView：拦截与注入的 WebViewClient、WebChromeClient，并添加用户脚本
     */
    public static void setUp(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        // Replaces any WebViewClient or WebChromeClient set on this view earlier.
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        BKAndroidUserScriptManager.getInstance().addUserScriptsToWebView(webView, WebViewPools.getInstance().getCurrentChain());
    }

    /**
     * 在 WebView 中执行脚本：注入脚本名加载对应脚本，账户脚本会被保存，其他文本原样执行
     */
    public static void runScript(WebView webView, String script) {
        // The script's return value is discarded, since no callback is given to
        // evaluateJavascript.
        WebViewPools.getInstance().getJSContent(script, webView.getContext().getAssets(),
                content -> webView.evaluateJavascript(content, null));
    }

    public static class Client extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebViewPools.getInstance().saveChainFromHeader(request);
            String url = request.getUrl().toString();
            if (BitKeeApiImpl.collectNetUrl) {
                // Stops at the first match, so one URL gives at most one event even when several
                // fragments match. null entries are skipped.
                for (String interceptUrl : BitKeeApiImpl.interceptUrls) {
                    if (interceptUrl != null && url.contains(interceptUrl)) {
                        BitKeeApiImpl.sendOnInterceptEvent(url);
                        break;
                    }
                }
            }
            // When this is null, the WebView loads the request over the network as usual.
            return WebCacheManager.getInstance().onIntercepted(request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The elapsed milliseconds cover only injectJS and are sent along with the URL.
            long start = System.currentTimeMillis();
            WebViewPools.getInstance().injectJS(view, url);
            BitKeeApiImpl.sendOnInjectJSEvent(url, "success", System.currentTimeMillis() - start);
        }
    }

    public static class ChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            BitKeeApiImpl.onCloseWindow();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            BitKeeApiImpl.consoleLog(consoleMessage.message());
            // Returning the superclass result keeps the default console handling as well.
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
