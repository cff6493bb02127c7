/*
 * Immutable record of one caller waiting on an experiment parameter: the name, the default to fall
 * back on and the callback to answer. The callback is raw-typed, so any default type fits it.
 */
package com.zenratra.sdk.cconfig.abtest.entity;

import com.zenratra.sdk.cconfig.abtest.OnABTestReceivedData;

/** A caller waiting for the value of one experiment parameter. */
public class RequestingExperimentInfo {
    private final String paramName;
    private final Object defaultValue;
    private final OnABTestReceivedData resultCallBack;

    public RequestingExperimentInfo(String paramName, Object defaultValue, OnABTestReceivedData resultCallBack) {
        this.paramName = paramName;
        this.defaultValue = defaultValue;
        this.resultCallBack = resultCallBack;
    }

    public String getParamName() {
        return paramName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public OnABTestReceivedData getResultCallBack() {
        return resultCallBack;
    }
}
