// Stand-in for the Flutter engine's messenger and its Dart side (the engine can't be had here).
// Calls from Dart are delivered to the handler registered under the channel name; calls that a
// plug-in sends to Dart are printed through the given listener and answered, on the main thread,
// with the reply set for that method, or notImplemented.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartMessenger implements BinaryMessenger {

    /** Told of each call a plug-in sends to Dart. */
    public interface Listener {
        void onDartCall(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Object> dartReplies = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Listener listener;

    public DartMessenger(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        listener.onDartCall(channel, method, arguments);
        if (result == null) {
            return;
        }
        mainHandler.post(() -> {
            if (dartReplies.containsKey(method)) {
                result.success(dartReplies.get(method));
            } else {
                result.notImplemented();
            }
        });
    }

    /** Sets what the Dart side answers to method. */
    public void setDartReply(String method, Object reply) {
        dartReplies.put(method, reply);
    }

    /** A call from Dart: false when no handler is registered on the channel. */
    public boolean send(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
        return true;
    }
}
