/*
 * Callback type through which an A/B test value reaches the caller.
 */
package com.zenratra.sdk.cconfig.abtest;

public interface OnABTestReceivedData<T> {

    void onResult(T resultValue);

}
