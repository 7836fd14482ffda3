/*
 * Routes calls on the encryption method channel to handler classes looked up by method name,
 * creating a handler per call through a factory and letting that handler answer the result.
 * Attaching to the engine captures the application context, builds the factory, registers handlers
 * with HandlerHelper and opens the channel. It then sets up logging, the native-to-Flutter
 * ChannelManager, the track report delegate and the image key file. Activity callbacks keep a weak
 * reference to the current activity, which is handed to the factory together with the context.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.LanleTor.sg.delegates.TrackReportDelegate;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.channels.ChannelManager;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.channels.SecurityTrackReport;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers.HandlerHelper;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers.IHandler;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers.factory.HandlerFactoryImpl;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers.factory.IHandlerFactory;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.utils.FileUtils;
import com.elvishew.xlog.XLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.Map;

public class EncryptionPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  private static final String TAG = "EncryptionPlugin";
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;

  /**
   * handler factory
   */
  private IHandlerFactory handlerFactory;

  private Context mContext;

  /**
   * Weak so the plugin does not hold a destroyed activity; replaced on attach and reattach, and
   * cleared on detach so get() yields null.
   */
  private WeakReference<Activity> mActivityRef;

  public static String encryptionImagePath;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    mContext = binding.getApplicationContext();

    handlerFactory = new HandlerFactoryImpl(mContext, mActivityRef);
    HandlerHelper.getInstance().initHandlers();

    channel = new MethodChannel(binding.getBinaryMessenger(), Constants.METHOD_NAME);
    channel.setMethodCallHandler(this);

    init(binding);
  }

  private void init(FlutterPluginBinding binding) {
    XLog.init(Integer.MAX_VALUE);
    // Failures setting up ChannelManager or the track delegate are swallowed, so the image key
    // file setup below still runs.
    try {
      ChannelManager.init(binding.getBinaryMessenger());
      TrackReportDelegate.setTrackReport(new SecurityTrackReport());
    } catch (Exception ignore) {

    }
    //asset 图片存储
    FileUtils.initEncryptionImageKeyFile(mContext);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {

    final String method = call.method;
    final Object arguments = call.arguments;

    try {
      // Maps a method name to a handler class; filled by initHandlers when the engine attaches.
      final Map<String, Class> handlers = HandlerHelper.getInstance().getHandlers();
      // An empty registry answers notImplemented, whereas an unknown name in a non-empty registry
      // answers an error with code "-1"; Dart sees these differently.
      if (handlers == null || handlers.isEmpty()) {
        result.notImplemented();
        return;
      }

      // 终止
      if (!handlers.containsKey(method)) {
        String errMsg = "Method " + method + " is not implemented, please check your handlers.";
        result.error("-1", errMsg, null);
        return;
      }

      // When a factory exists, it is rebuilt from the current context and activity reference, so
      // the handler gets the WeakReference from the latest attach or reattach.
      if (handlerFactory != null) {
        handlerFactory = new HandlerFactoryImpl(mContext, mActivityRef);
      }

      final Class clazz = handlers.get(method);

      // A null handler gets the same "-1" error as an unknown method name.
      final IHandler handler = handlerFactory.createHandler(clazz);
      if (handler == null) {
        String errMsg = "Method " + method + " is not implemented, please check your handlers.";
        result.error("-1", errMsg, null);
        return;
      }

      // The handler owns the reply from here; a BaseHandler subclass returns at once and answers
      // later from a worker.
      handler.handle(arguments, result);
    } catch (Exception e) {
      // Only exceptions thrown synchronously on this thread land here, becoming code "-1000" with
      // the stack trace as details.
      String errMsg = "Method " + method + " catch exceptions: " + e.toString();
      result.error("-1000", errMsg, Log.getStackTraceString(e));
    }

  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
    mActivityRef = new WeakReference<>(activityPluginBinding.getActivity());
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    mActivityRef.clear();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
    mActivityRef = new WeakReference<>(activityPluginBinding.getActivity());
  }

  @Override
  public void onDetachedFromActivity() {
    mActivityRef.clear();
  }

}
