/*
 * Declares the native entry points of the terminal risk engine and wraps getTR so callers can pass
 * parameters either as a map or as a ready JSON string.
 */
package com.LanleTor.sg.terminalrisk;

import java.util.HashMap;

import org.json.JSONObject;

public class TerminalRiskNative {

    /***
     * type = 2 的时候为bgdi
     */
    public static final int TYPE_BGDI =  2;

    /**
     * 浏览器钓鱼交易
     */
    public static final int TYPE_TRANSACTION_PHISHING = 1;

    /**
     * 浏览器钓鱼交易（批量）
     */
    public static final int TYPE_TRANSACTION_PHISHING_BATCH = 3;


    /**
     * 初始化终端风险引擎
     */
    public static native void initTR(int type);

    /**
     * 获取终端风险结果
     */
    public static native String getTR(int type, String data);

    /**
     * The map is serialized with org.json before crossing into native code.
     */
    public static String getTerminalRiskResult(int type, HashMap<String, Object> params) {
        return getTR(type, new JSONObject(params).toString());
    }

    public static String getTerminalRiskResult(int type, String paramsStr) {
        return getTR(type, paramsStr);
    }

}
