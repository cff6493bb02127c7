/*
 * Async result: a value on success, or a code and message on failure.
 */
package com.zenratra.sdk.cconfig.abtest.core;

public interface IApiCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String message);
}
