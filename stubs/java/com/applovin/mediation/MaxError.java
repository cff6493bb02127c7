package com.applovin.mediation;

/** Stand-in for AppLovin MAX (an ad service, not rebuilt here): why a load or display failed. */
public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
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
