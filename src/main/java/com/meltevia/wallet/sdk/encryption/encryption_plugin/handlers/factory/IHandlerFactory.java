/*
 * Turns a handler class into a new handler instance.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers.factory;

import com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers.IHandler;

public interface IHandlerFactory {

    /**
     * 创建处理器，失败返回null
     */
    IHandler createHandler(Class clazz);
}
