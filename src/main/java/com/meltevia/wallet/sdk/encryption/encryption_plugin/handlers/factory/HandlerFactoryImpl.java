/*
 * Builds handlers by reflection. Each class passed to createHandler needs an accessible
 * no-argument constructor and must implement IHandler. The new handler is then initialised with
 * the context and activity reference fixed when the factory was built.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers.factory;

import android.app.Activity;
import android.content.Context;

import com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers.IHandler;
import com.elvishew.xlog.XLog;

import java.lang.ref.WeakReference;

public class HandlerFactoryImpl implements IHandlerFactory {

    private final Context context;

    private final WeakReference<Activity> activityRef;

    public HandlerFactoryImpl(Context context, WeakReference<Activity> activityRef) {
        this.context = context;
        this.activityRef = activityRef;
    }

    @Override
    public IHandler createHandler(Class clazz) {
        try {
            IHandler handler = (IHandler) clazz.getDeclaredConstructor().newInstance();
            handler.init(context, activityRef);
            return handler;
        } catch (Exception e) {
            XLog.e(e);
        }
        return null;
    }
}
