/*
 * Holds one parameter name and the list of callers waiting on it. The manager appends to the list
 * this returns, so the list itself is shared.
 */
package com.zenratra.sdk.cconfig.abtest.core;

import com.zenratra.sdk.cconfig.abtest.entity.RequestingExperimentInfo;

import java.util.ArrayList;
import java.util.List;

/** The callers waiting for one experiment parameter; one request answers them all. */
public class RequestExperimentTaskRecorder {
    private final String paramName;
    private final List<RequestingExperimentInfo> requestingExperimentList = new ArrayList<>();

    /**
     * Package-private, so only classes of this package create recorders.
     */
    RequestExperimentTaskRecorder(String paramName) {
        this.paramName = paramName;
    }

    String getParamName() {
        return paramName;
    }

    public List<RequestingExperimentInfo> getRequestingExperimentList() {
        return requestingExperimentList;
    }
}
