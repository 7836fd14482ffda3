/*
 * A lazily created, process-wide registry of handler classes keyed by name. getHandlers returns
 * the live map itself, and initHandlers adds nothing to it.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers;

import java.util.HashMap;
import java.util.Map;

/**
 * 方法名与处理器类的注册表
 */
public class HandlerHelper {

    private static volatile HandlerHelper instance;

    private final Map<String, Class> handlers = new HashMap<>();

    public static HandlerHelper getInstance() {
        // Double-checked locking, where the volatile field lets threads that skip the lock see a
        // fully built instance.
        if (instance == null) {
            synchronized (HandlerHelper.class) {
                if (instance == null) {
                    instance = new HandlerHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 注册本插件的处理器：本插件没有处理器。
     */
    public void initHandlers() {
    }

    public Map<String, Class> getHandlers() {
        return handlers;
    }
}
