/*
 * A lazily created singleton for the config and for two kinds of calls from native code to Flutter
 * through the plug-in's static channel. reportEvent and getEncryptKey only post work to the main
 * thread, and that work is dropped when no channel exists yet. setConfigModel replaces the config
 * as a whole. The key from getEncryptKey is written into whichever config is current when the
 * answer arrives, not the one present when it was asked for.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.core;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.NetworkTrackPlugin;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.models.ConfigModel;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.Constants;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GsonUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.MainHandler;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.StringUtils;
import com.elvishew.xlog.XLog;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志上报管理器
 * <p>
 * Holds the config sent by Flutter's init and talks back to Flutter on the plug-in's channel.
 */
public class NetworkTrackManager {
    private static volatile NetworkTrackManager instance;

    /**
     * volatile so a config set on the main thread is seen by other threads. It is null until init
     * parses a config, and null again after an init that fails to parse.
     */
    private volatile ConfigModel configModel;

    private NetworkTrackManager() {
    }

    public static NetworkTrackManager getInstance() {
        // Double-checked locking. The volatile instance field lets threads that skip the lock see
        // the finished object.
        if (instance == null) {
            synchronized (NetworkTrackManager.class) {
                if (instance == null) {
                    instance = new NetworkTrackManager();
                }
            }
        }
        return instance;
    }

    public ConfigModel getConfigModel() {
        return configModel;
    }

    public void setConfigModel(ConfigModel configModel) {
        this.configModel = configModel;
    }

    /**
     * Sends "reportEvent" to Flutter on the main thread, as one JSON string with eventId,
     * eventName and, when params has entries, eventExtMap.
     */
    public void reportEvent(String eventId, String eventName, Map<String, Object> params) {
        try {
            // A HashMap, so the key order in the JSON is not fixed.
            Map<String, Object> localMap = new HashMap<>();
            localMap.put("eventId", eventId);
            localMap.put("eventName", eventName);
            if (params != null && !params.isEmpty()) {
                localMap.put("eventExtMap", params);
            }
            // Serialised on the calling thread, so changes made to params later do not alter the
            // message already built.
            final String message = GsonUtils.toJson(localMap);
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    MethodChannel channel = NetworkTrackPlugin.getChannel();
                    if (channel != null) {
                        channel.invokeMethod("reportEvent", message);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the message is logged, and the event is dropped.
            XLog.e(e);
        }
    }

    /**
     * Asks Flutter for the encrypt key on the main thread. The answer is kept in the config, so a
     * later report run can encrypt with it.
     */
    public void getEncryptKey() {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                MethodChannel channel = NetworkTrackPlugin.getChannel();
                if (channel == null) {
                    return;
                }
                // Sent with no arguments. Only a successful answer has any effect.
                channel.invokeMethod(Constants.MethodName.FLUTTER_GET_NETWORK_TRACK_ENCRYPT_KEY, null, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // Read once into a local, so the null check and the write use the same
                        // config even if setConfigModel runs in between.
                        ConfigModel config = configModel;
                        if (config != null && StringUtils.isNotBlank(result)) {
                            config.setEncryptKey((String) result);
                        }
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                    }

                    @Override
                    public void notImplemented() {
                    }
                });
            }
        });
    }

    public void printLog(String msg) {
        XLog.d(msg);
    }
}
