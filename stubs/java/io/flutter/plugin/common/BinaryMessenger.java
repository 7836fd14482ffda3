// Stand-in for the Flutter engine's messenger (the engine can't be had here): it routes each
// channel's method calls to the handler registered under the channel name, and hands calls meant
// for the Dart side to the DartMessenger that the host program gives it.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from a plug-in to the Dart side. */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result);
}
