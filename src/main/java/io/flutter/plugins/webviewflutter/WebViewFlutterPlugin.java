/*
 * On attach, hands the engine's messenger to BitKeeApiImpl and the application context to
 * WebCacheManager, then to BKAndroidUserScriptManager. Detaching does nothing.
 */
package io.flutter.plugins.webviewflutter;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugins.webviewflutter.meltevia.BitKeeApiImpl;
import io.flutter.plugins.webviewflutter.meltevia.web.caches.WebCacheManager;

/**
 * WebView 插件：离线包与脚本注入
 */
public class WebViewFlutterPlugin implements FlutterPlugin {

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        BitKeeApiImpl.setup(binding.getBinaryMessenger());
        WebCacheManager.getInstance().initContext(context);
        BKAndroidUserScriptManager.getInstance().setupWithContext(context);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    }
}
