/*
 * A Flutter plug-in that takes tracking commands on one method channel and sends each to its
 * worker. init stores the parsed config and its headers. writeLogs stores log strings on the
 * thread pool and replies once that is done. The report and clean commands queue serial tasks,
 * optionally limited to some data types. The proxy query answers at once. The channel sits in a
 * static field so other classes can call Flutter. It is replaced on each attach, and its handler
 * is cleared on detach. Any exception thrown while dispatching becomes an error reply with code
 * -1000.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.http.HttpManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.lifecycle.AppLifecycleObserver;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.models.ConfigModel;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks.CleanTask;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks.ReportTask;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.tasks.WriteLogsTask;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.thread.ThreadPoolManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.Constants;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.MainHandler;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.NetworkUtils;
import com.elvishew.xlog.XLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.List;

/** NetworkTrackPlugin */
public class NetworkTrackPlugin implements FlutterPlugin, MethodCallHandler {
  private static final String CHANNEL_NAME = "network_track_plugin";

  /**
   * Static so HttpManager and NetworkTrackManager can call Flutter without a reference to the
   * plug-in.
   */
  private static MethodChannel channel;

  private Context context;

  public static MethodChannel getChannel() {
    return channel;
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    XLog.init(Integer.MAX_VALUE);
    // Tasks created later get this application context rather than an activity.
    context = flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
    channel.setMethodCallHandler(this);
    // A new observer is added on every attach.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    try {
      switch (call.method) {
        case Constants.MethodName.INIT: {
          // The config comes as one JSON string.
          ConfigModel configModel = GsonUtils.fromJson((String) call.arguments, ConfigModel.class);
          NetworkTrackManager.getInstance().setConfigModel(configModel);
          // A null config still replaces the stored one, dropping any earlier config, and the
          // reply is false.
          if (configModel != null) {
            HttpManager.getInstance().initHttpHeaders(configModel.getHeaders());
          }
          result.success(configModel != null);
          break;
        }
        case Constants.MethodName.WRITE_LOGS: {
          // A JSON array string of log strings. The reply comes once the rows are written, so a
          // report started after it sees them.
          final WriteLogsTask task = new WriteLogsTask(context, (String) call.arguments);
          // Runs on the general pool rather than the serial queue. The reply is posted back to the
          // main thread, where channel results are answered.
          ThreadPoolManager.executeTask(new Runnable() {
            @Override
            public void run() {
              task.run();
              MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                  result.success(true);
                }
              });
            }
          });
          break;
        }
        case Constants.MethodName.START_REPORT_TASK:
          // true is sent before the task has run, so it confirms only that the task was queued.
          ThreadPoolManager.executeSerialTask(new ReportTask(context, toDataTypes(call.arguments)));
          result.success(true);
          break;
        case Constants.MethodName.START_CLEAN_TASK:
          ThreadPoolManager.executeSerialTask(new CleanTask(context, toDataTypes(call.arguments)));
          result.success(true);
          break;
        case Constants.MethodName.QUERY_PROXY_STATUS:
          result.success(NetworkUtils.hasProxy(context));
          break;
        default:
          result.notImplemented();
          break;
      }
    } catch (Exception e) {
      // Also catches the ClassCastException raised when init or writeLogs gets arguments that are
      // not a String.
      result.error("-1000", e.toString(), null);
    }
  }

  /**
   * The data types named by the arguments (a list of numbers), or null for all types.
   */
  private static List<Integer> toDataTypes(Object arguments) {
    // Anything but a List, null included, means no filter. A list keeps only its Number items,
    // truncated to int, so [1, 2.7, "x"] gives [1, 2]. A list with no numbers gives an empty list,
    // not null.
    if (!(arguments instanceof List)) {
      return null;
    }
    List<Integer> dataTypes = new ArrayList<>();
    for (Object item : (List<?>) arguments) {
      if (item instanceof Number) {
        dataTypes.add(((Number) item).intValue());
      }
    }
    return dataTypes;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the handler is cleared. The static field keeps the channel, so getChannel does not
    // return null after detach.
    channel.setMethodCallHandler(null);
  }
}
