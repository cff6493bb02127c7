/*
 * Process-wide registry of pending experiment requests, with one recorder per parameter name.
 * Callers are added under the lock. getRequestListAndRemoveTask hands out every recorder and
 * empties the registry in one synchronized step, so a caller added afterwards waits for the next
 * answer.
 */
package com.zenratra.sdk.cconfig.abtest.core;

import com.zenratra.sdk.cconfig.abtest.entity.RequestingExperimentInfo;

import java.util.ArrayList;
import java.util.List;

/** The callers waiting for a request of the experiments, grouped by parameter. */
public class RequestExperimentTaskRecorderManager {
    private static final RequestExperimentTaskRecorderManager instance = new RequestExperimentTaskRecorderManager();
    private final List<RequestExperimentTaskRecorder> tasks = new ArrayList<>();

    public static RequestExperimentTaskRecorderManager getInstance() {
        return instance;
    }

    public synchronized void addRequestingExperiment(RequestingExperimentInfo info) {
        // The same name queued twice lands in one recorder with two entries.
        for (RequestExperimentTaskRecorder task : tasks) {
            if (task.getParamName().equals(info.getParamName())) {
                task.getRequestingExperimentList().add(info);
                return;
            }
        }
        RequestExperimentTaskRecorder task = new RequestExperimentTaskRecorder(info.getParamName());
        task.getRequestingExperimentList().add(info);
        tasks.add(task);
    }

    /** Every waiting task, each to be answered once: the manager forgets them. */
    public synchronized List<RequestExperimentTaskRecorder> getRequestListAndRemoveTask() {
        // Copied before clear, since clear would otherwise empty the returned list too.
        List<RequestExperimentTaskRecorder> waiting = new ArrayList<>(tasks);
        tasks.clear();
        return waiting;
    }
}
