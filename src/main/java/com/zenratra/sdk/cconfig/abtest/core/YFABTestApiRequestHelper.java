package com.zenratra.sdk.cconfig.abtest.core;

import android.os.Handler;
import android.os.Looper;

import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.cconfig.abtest.OnABTestReceivedData;
import com.zenratra.sdk.cconfig.abtest.YFABTest;
import com.zenratra.sdk.cconfig.abtest.entity.Experiment;
import com.zenratra.sdk.cconfig.abtest.entity.ExperimentRequest;
import com.zenratra.sdk.cconfig.abtest.entity.RequestingExperimentInfo;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.abtest.utils.TaskRunner;
import com.zenratra.sdk.cconfig.utils.HttpUtil;
import com.zenratra.sdk.cconfig.utils.ParmUtils;
import com.zenratra.utils.CacheUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Requests the experiments from the config server and updates the cache, and answers the callers
 * waiting for one parameter.
 */
public class YFABTestApiRequestHelper {
    /** True while a request of the experiments is in flight; one at a time. */
    public static volatile boolean isParamRequsting;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <T> void doCallbackOnMainThread(final OnABTestReceivedData<T> callBack, final T value) {
        if (callBack != null) {
            mainHandler.post(() -> callBack.onResult(value));
        }
    }

    /**
     * Posts the request body of the experiments; the reply is encoded like the config reply. On
     * success the request time, frequency, debug flag and update time are saved, the experiments
     * merged with the cache, and the callback gets the cached experiments by parameter name.
     */
    public void requestExperimentsAndUpdateCache(JSONObject configField, final IApiCallback<Map<String, Experiment>> callback) {
        String url = YFRemoteConfig.isInland ? HttpUtil.ablog_url_inland : HttpUtil.ablog_url;
        String body = new ExperimentRequest(configField).createRequestBody().toString();
        HttpUtil.post(url, null, body, false, new HttpUtil.CallBack() {
            @Override
            public void onSuccess(HttpUtil.Response response) {
                Map<String, Experiment> experiments;
                try {
                    String reply = HttpUtil.decodeData(response.responseContent);
                    JSONObject json = new JSONObject(reply);
                    YFABTestCacheManager cacheManager = YFABTestCacheManager.getInstance();
                    cacheManager.saveAbTestSuccessTime();
                    cacheManager.saveAbTestFrequency(json.optLong("reqFrequency"));
                    CacheUtils store = IStoreManagerFactory.getStoreManager();
                    store.putBoolean("key_with_isdebug", json.optInt("debug") == 1);
                    store.putLong("key_with_updateTime", json.optLong("updateTime"));
                    experiments = cacheManager.merageExperimentAndLoadCache(reply);
                } catch (Exception e) {
                    ABLog.e("requestExperimentsAndUpdateCache reply unreadable: " + e.getMessage());
                    callback.onFailure(response.responseCode, e.getMessage());
                    return;
                }
                callback.onSuccess(experiments);
            }

            @Override
            public void onError(HttpUtil.Response response) {
                callback.onFailure(response.responseCode, response.errorMessage);
            }
        });
    }

    /**
     * Queues the caller for the next answer of the experiments, and starts a request unless one is
     * in flight. The caller gets the parameter's value, or its default when the request fails or
     * the timeout comes first: once, on the main thread.
     */
    public <T> void requestExperimentByParamName(String paramName, final T defaultValue, int timeoutMillSeconds,
                                                 final OnABTestReceivedData<T> callBack) {
        final AtomicBoolean answered = new AtomicBoolean();
        final OnABTestReceivedData<T> answerOnce = value -> {
            if (answered.compareAndSet(false, true) && callBack != null) {
                callBack.onResult(value);
            }
        };
        RequestExperimentTaskRecorderManager.getInstance()
                .addRequestingExperiment(new RequestingExperimentInfo(paramName, defaultValue, answerOnce));
        mainHandler.postDelayed(() -> answerOnce.onResult(defaultValue), timeoutMillSeconds);
        TaskRunner.getBackHandler().post(() -> {
            if (isParamRequsting) return;
            isParamRequsting = true;
            requestExperimentsAndUpdateCache(ParmUtils.getCofigField(YFABTest.shareInstance().getContext()),
                    new IApiCallback<Map<String, Experiment>>() {
                        @Override
                        public void onSuccess(Map<String, Experiment> experiments) {
                            answerWaiting(experiments);
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            ABLog.d("requestExperimentByParamName failed, code " + code + ": " + message);
                            answerWaiting(null);
                        }
                    });
        });
    }

    @SuppressWarnings("unchecked")
    private void answerWaiting(Map<String, Experiment> experiments) {
        for (RequestExperimentTaskRecorder task : RequestExperimentTaskRecorderManager.getInstance().getRequestListAndRemoveTask()) {
            for (RequestingExperimentInfo info : task.getRequestingExperimentList()) {
                Experiment experiment = experiments == null ? null : experiments.get(info.getParamName());
                Object value = experiment == null ? null : experiment.getVariableValue(info.getParamName(), info.getDefaultValue());
                doCallbackOnMainThread(info.getResultCallBack(), value == null ? info.getDefaultValue() : value);
            }
        }
        isParamRequsting = false;
    }
}
