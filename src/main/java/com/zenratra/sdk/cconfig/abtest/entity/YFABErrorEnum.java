/*
 * Error codes of the A/B testing SDK, each with a fixed number and message; SDK_NULL_CONTEXT is
 * the only value.
 */
package com.zenratra.sdk.cconfig.abtest.entity;

public enum YFABErrorEnum {
    SDK_NULL_CONTEXT(1001, "initABTest was given a null context");

    private final int code;
    private final String message;

    YFABErrorEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
