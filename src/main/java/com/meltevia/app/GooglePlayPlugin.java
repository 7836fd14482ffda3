/*
 * Exposes a Flutter method channel named "googleplay" whose "entergoogle" call opens an app's
 * details page in the Play Store app. The Activity used to start it comes from register or from
 * the ActivityAware callbacks, which clear it on detach. The channel is created once per engine
 * attach and dropped on detach.
 */
package com.meltevia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class GooglePlayPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    public final static String CHANNEL = "googleplay";

    private MethodChannel channel;
    private Activity activity;

    /**
     * Manual registration path: it sets the Activity before the channel exists, so calls arriving
     * on the channel can launch right away.
     */
    public static GooglePlayPlugin register(BinaryMessenger messenger, Activity activity) {
        GooglePlayPlugin plugin = new GooglePlayPlugin();
        plugin.activity = activity;
        plugin.setupChannel(messenger);
        return plugin;
    }

    private void setupChannel(BinaryMessenger messenger) {
        // The null check keeps a second attach or register from replacing an existing channel and
        // its handler.
        if (channel == null) {
            channel = new MethodChannel(messenger, CHANNEL);
            channel.setMethodCallHandler(this);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        setupChannel(messenger);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }


    /**
     * 需要一个Activity对象才能拉起Google Play
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("entergoogle".equals(call.method)) {
            String packageName = call.argument("packageName");
            launchAppDetail(packageName, "com.android.vending");
            // Reports true even when the launch was skipped for an empty package name or a missing
            // Activity, or when it failed.
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    public void launchAppDetail(String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg) || activity == null) return;
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
