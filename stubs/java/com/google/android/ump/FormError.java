package com.google.android.ump;

/** Stand-in for Google's User Messaging Platform (not rebuilt here): why a step failed. */
public class FormError {
    public static class ErrorCode {
        public static final int INTERNAL_ERROR = 1;
        public static final int INVALID_OPERATION = 3;
    }

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
