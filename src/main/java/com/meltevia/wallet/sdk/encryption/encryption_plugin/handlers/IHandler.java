/*
 * One channel method handler. The factory calls init right after construction, handle answers
 * through result, and destroy ends its use.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

/**
 * 方法处理器
 *
 * @param <A> 参数类型
 * @param <M> 返回值类型
 */
public interface IHandler<A, M> {

    void init(Context context, WeakReference<Activity> activity);

    void handle(A argument, MethodChannel.Result result);

    void destroy();
}
