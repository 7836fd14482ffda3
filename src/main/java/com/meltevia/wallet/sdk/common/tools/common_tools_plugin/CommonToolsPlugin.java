/*
 * Exposes a Flutter method channel named "common_tools_plugin" that answers two native requests:
 * the Android release string, and opening a URL through an ACTION_VIEW intent. Attaching to the
 * engine registers the channel with this object as handler. The activity lifecycle callbacks keep
 * mActivity set only while an activity is bound. URL launching depends on that field, so an
 * open_app call that arrives between detach and reattach answers false instead of raising a
 * channel error.
 */
package com.meltevia.wallet.sdk.common.tools.common_tools_plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CommonToolsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;

  /**
   * Set by onAttachedToActivity and onReattachedToActivityForConfigChanges, and set to null by
   * both detach callbacks; null means there is no activity to start the intent from.
   */
  private Activity mActivity;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "common_tools_plugin");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if ("open_app".equalsIgnoreCase(call.method)) {
      openAppWithUrlScheme(call, result);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Only the handler is removed, so later calls on this channel name get no native answer.
    channel.setMethodCallHandler(null);
  }


  /**
   * Answers true only after startActivity returns. A missing activity, a non-string or empty
   * argument, no app for the scheme, and any other exception all answer false rather than a
   * channel error.
   */
  private void openAppWithUrlScheme(MethodCall call, MethodChannel.Result result) {
    try {
      ensureActivity(result);
      String url = "";
      // Any argument that is not a String, such as a map or null, leaves url empty; for example,
      // null arguments answer false.
      if (call.arguments instanceof String) {
        url = (String) call.arguments;
      }
      if (url.isEmpty()) {
        result.success(false);
        return;
      }
      Intent intent = new Intent(Intent.ACTION_VIEW)
              .setData(Uri.parse(url))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      try {
        mActivity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        result.success(false);
        return;
      }
      result.success(true);
    } catch (Exception e) {
      result.success(false);
    }
  }

  /**
   * The exception is caught in openAppWithUrlScheme and turned into a false result.
   */
  private void ensureActivity(MethodChannel.Result result) throws Exception {
    if (mActivity == null) {
      throw new Exception("Launching a URL requires a foreground activity.");
    }
  }


  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    mActivity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    mActivity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    mActivity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    mActivity = null;
  }
}
