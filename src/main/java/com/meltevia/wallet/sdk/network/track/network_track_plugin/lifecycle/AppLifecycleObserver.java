package com.meltevia.wallet.sdk.network.track.network_track_plugin.lifecycle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.elvishew.xlog.XLog;

/**
 * App 前后台监听器
 * <p>
 * 使用 AndroidX Lifecycle API 监听 App 的前后台状态变化，并记录日志。
 */
public class AppLifecycleObserver implements DefaultLifecycleObserver {
    
    /**
     * App 进入前台时调用
     *
     * @param owner LifecycleOwner
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        // Only logs. No report or clean task is started from these callbacks.
        XLog.d("App 回到前台");
    }
    
    /**
     * App 进入后台时调用
     *
     * @param owner LifecycleOwner
     */
    @Override
    public void onStop(LifecycleOwner owner) {
        XLog.d("App 进入后台");
    }
}
