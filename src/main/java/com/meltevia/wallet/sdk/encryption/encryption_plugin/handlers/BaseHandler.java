/*
 * Base for channel handlers that do their work off the main thread and answer Flutter on it.
 * handle wraps doInBackground in a FutureTask run on ThreadPool. The worker marks itself invoked,
 * calls doInBackground and then destroy, and posts success. Otherwise it posts an error built from
 * a CommonException's code, message and json, or "-1" for any other exception. done() then fetches
 * the value and posts it only if the worker never ran. Every reply goes through success or error,
 * which post to a static main-looper Handler and log exceptions thrown by the result.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meltevia.wallet.sdk.encryption.encryption_plugin.Constants;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.exceptions.CommonException;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.thread.ThreadPool;

import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseHandler<M> implements IHandler<Object, M> {

    private final static String TAG = BaseHandler.class.getSimpleName();

    /**
     * 在ui线程中的handler
     */
    private static Handler mainHandler;

    /**
     * 任务是否执行
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

    private Context context;

    private WeakReference<Activity> mActivityRef;

    // 静态块用于完成mainHandler的实例化
    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Must be called before handle for getContext and getActivity to return anything but null.
     */
    @Override
    public void init(Context context, WeakReference<Activity> activity) {
        this.context = context;
        this.mActivityRef = activity;
    }

    /**
     * 处理返回值
     *
     * @param successJson 返回值
     */
    protected void success(final MethodChannel.Result result, final M successJson) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result.success(successJson);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    protected void error(final MethodChannel.Result result, final String errorCode) {
        error(result, errorCode, "", null);
    }

    protected void error(final MethodChannel.Result result, final String errorCode, final String errorMessage) {
        error(result, errorCode, errorMessage, null);
    }

    /**
     * 错误处理
     *
     * @param result        返回
     * @param errorCode    错误码
     * @param errorMessage 描述
     */
    protected void error(final MethodChannel.Result result, final String errorCode, final String errorMessage, final Object errorDetails) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result.error(errorCode, errorMessage, errorDetails);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * 返回是否成功
     */
    protected boolean isSuccess(Map<String, Object> map) {
        boolean isSuccess = false;
        // For example, {"code":0} gives true, while {"code":-1} or a missing code gives false. A
        // non-Integer code throws ClassCastException at the cast.
        if (map != null && map.containsKey(Constants.KEY_CODE) && map.get(Constants.KEY_CODE) != null) {
            int code = (Integer) map.get(Constants.KEY_CODE);
            isSuccess = (code == Constants.CODE_SUCCESS);
        }
        return isSuccess;
    }

    /**
     * 处理在主线程的handler
     */
    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * 获取Context信息
     */
    protected Context getContext() {
        return context;
    }

    protected Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }

    @Override
    public void handle(final Object argument, final MethodChannel.Result result) {

        final WorkerRunnable worker = new WorkerRunnable<Object, M>() {
            @Override
            public M call() throws Exception {
                mTaskInvoked.set(true);

                M resultValue = null;
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

                    // The returned value is posted directly via success, so a null return reaches
                    // Dart as a successful null rather than postResult's "-1" error.
                    resultValue = doInBackground(result, argument);// 执行入口

                    try {
                        // Runs only after a normal return; its exceptions are ignored so they
                        // cannot turn a success into an error.
                        destroy();// 调用销毁方法
                    } catch (Exception e) {
                        // ignore
                    }

                    success(result, resultValue);// 执行成功
                } catch (CommonException e) {
                    // The CommonException's numeric code is sent as a string, with its json as the
                    // error details.
                    postError(result, String.valueOf(e.getCode()), e.getMessage(), e.getJson());
                } catch (Exception tr) {
                    postError(result, "-1", tr.getMessage());
                }

                return resultValue;
            }
        };

        // 回调
        FutureTask<M> future = new FutureTask<M>(worker) {
            @Override
            protected void done() {
                try {
                    // 获取返回值
                    M resultValue = get(Constants.KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);

                    // 主线程返回结果
                    postResultIfNotInvoked(result, resultValue);
                } catch (Exception e) {
                    postError(result, "-1", e.getMessage());
                }
            }
        };
        ThreadPool.getThreadPoolExecutor().execute(future);

    }

    /**
     * 异常的话，返回-1
     */
    private void postError(MethodChannel.Result result, String resultCode, String resultMsg) {
        postError(result, resultCode, resultMsg, null);
    }

    private void postError(MethodChannel.Result result, String resultCode, String resultMsg, Object json) {
        error(result, resultCode, resultMsg, json);
    }

    /**
     * Post result of {@link #doInBackground(MethodChannel.Result, Object)}.
     *
     * @param m The result of the operation returned by {@link #doInBackground(MethodChannel.Result, Object)}.
     */
    private void postResult(MethodChannel.Result result, M m) {
        // A null value becomes a "-1" error instead of a success.
        if (null == m) {
            final String errMsg = "调用失败: 返回值为空";
            error(result, "-1", errMsg);// 执行错误，调用Flutter
            return;
        }

        // 执行成功则继续
        success(result, m);// 执行成功，调用Flutter
    }

    private void postResultIfNotInvoked(MethodChannel.Result result, M m) {
        final boolean wasTaskInvoked = mTaskInvoked.get();
        if (!wasTaskInvoked) {
            postResult(result, m);
        }
    }

    /**
     * Does nothing by default; subclasses override it to release resources after doInBackground
     * returns normally.
     */
    @Override
    public void destroy() {

    }

    /**
     * Override this method to perform a computation on a background thread.
     *
     * @param result   the channel result of the call.
     * @param argument the arguments of the call.
     * @return A result, defined by the subclass of this task.
     */
    protected abstract M doInBackground(MethodChannel.Result result, Object argument) throws Exception;

    /**
     * A Callable used as the body of the FutureTask in handle.
     */
    private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params mParams;
    }

}
