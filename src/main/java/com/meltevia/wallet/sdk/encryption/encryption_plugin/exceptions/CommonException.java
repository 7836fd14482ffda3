/*
 * A checked exception that carries an integer code and a JSON string besides its message, all
 * fixed at construction.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin.exceptions;

/**
 * 带错误码的异常，BaseHandler 以 code、message、json 回复 Flutter
 */
public class CommonException extends Exception {

    private final int code;

    private final String json;

    public CommonException(int code, String message, String json) {
        super(message);
        this.code = code;
        this.json = json;
    }

    public int getCode() {
        return code;
    }

    public String getJson() {
        return json;
    }
}
