/*
 * Starts the A/B test configuration flow. init stores the context and listener, then loads cached
 * experiments from disk. Unless isNotRequest reports that the last success is still inside the
 * server interval, it posts an immediate request on the background handler. The posted runnable
 * uses the static isParamRequsting flag shared with YFABTestApiRequestHelper so that a second
 * request is not started while one is in flight. Both callbacks drain the pending task recorders
 * and answer every queued caller on the main thread with an experiment value or its default.
 * Failure reschedules the whole request after 600 seconds, and only success notifies the listener.
 */
package com.zenratra.sdk.cconfig.abtest.core;

import android.content.Context;

import com.zenratra.sdk.cconfig.abtest.OnABTestReceivedData;
import com.zenratra.sdk.cconfig.abtest.entity.Experiment;
import com.zenratra.sdk.cconfig.abtest.entity.RequestingExperimentInfo;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.abtest.utils.JSONUtils;
import com.zenratra.sdk.cconfig.abtest.utils.TaskRunner;
import com.zenratra.sdk.cconfig.listener.ABTestConfigChangedListener;
import com.zenratra.sdk.cconfig.utils.ParmUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 初始化操作
 */
public class YFemoeABTestHelper {
    private static final String TAG = "YFemoeABTestHelper";

    /**
     * Set by init before any runnable is built, since run reads the config field through this
     * context.
     */
    private Context mContext;
    private ABTestConfigChangedListener configChangedListener;

    /**
     * 请求AB测试配置，失败后延迟重试
     *
     * @param retryDelaySecs 请求延迟时间（秒）
     */
    private void requestExperimentsAndUpdateCacheWithRetry(final int retryDelaySecs) {
        ABLog.d("YFemoeABTestHelper 当前请求等待时间:" + retryDelaySecs + "秒");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Returns without rescheduling when another request holds the flag, so this
                // attempt is dropped, not queued.
                if (YFABTestApiRequestHelper.isParamRequsting) return;
                YFABTestApiRequestHelper.isParamRequsting = true;
                //获取config_field
                JSONObject cofigField = ParmUtils.getCofigField(mContext);

                ABLog.d("YFemoeABTestHelper 开始一个请求ab测试配置任务");
                final YFABTestApiRequestHelper requestHelper = new YFABTestApiRequestHelper();
                requestHelper.requestExperimentsAndUpdateCache(cofigField, new IApiCallback<Map<String, Experiment>>() {

                    @Override
                    public void onFailure(int code, String message) {
                        // Takes and clears the pending recorders, so each queued caller is
                        // answered once per outcome; on failure every caller receives its own
                        // default.
                        List<RequestExperimentTaskRecorder> taskRecorderList = RequestExperimentTaskRecorderManager.getInstance().getRequestListAndRemoveTask();
                        ABLog.i("初始化请求  TaskRecorder size is" + taskRecorderList.size());

                        for (RequestExperimentTaskRecorder taskRecorder : taskRecorderList) {
                            List<RequestingExperimentInfo> list = taskRecorder.getRequestingExperimentList();
                            ABLog.i("初始化请求 Task merged request size is " + list.size());
                            for (RequestingExperimentInfo info : list) {
                                OnABTestReceivedData resultCallBack = info.getResultCallBack();
                                Object defaultValue = info.getDefaultValue();
                                requestHelper.doCallbackOnMainThread(resultCallBack, defaultValue);
                                ABLog.i("初始化请求 onFailure 返回默认值: " + defaultValue);
                            }
                        }
                        ABLog.d(TAG + " code:" + code + "请求ABLog错误，重试" + message);
                        // Cleared before rescheduling, otherwise the retry runnable would hit the
                        // guard at the top of run and return without requesting.
                        YFABTestApiRequestHelper.isParamRequsting = false;
                        int delayedSeconds = 600;
                        // Each failure posts another attempt through this same method 600 seconds
                        // later, with no limit on the number of attempts.
                        requestExperimentsAndUpdateCacheWithRetry(delayedSeconds);
                    }

                    @Override
                    public void onSuccess(Map<String, Experiment> experimentMap) {
                        List<RequestExperimentTaskRecorder> taskRecorderList = RequestExperimentTaskRecorderManager.getInstance().getRequestListAndRemoveTask();
                        ABLog.i("初始化请求 TaskRecorder size is" + taskRecorderList.size());

                        for (RequestExperimentTaskRecorder taskRecorder : taskRecorderList) {
                            List<RequestingExperimentInfo> list = taskRecorder.getRequestingExperimentList();
                            ABLog.i("初始化请求 Task merged request size is " + list.size());
                            for (RequestingExperimentInfo info : list) {
                                OnABTestReceivedData resultCallBack = info.getResultCallBack();
                                String paramName = info.getParamName();
                                Object defaultValue = info.getDefaultValue();
                                // A null map still counts as a successful call here, and each
                                // caller falls back to its default.
                                if (experimentMap == null) {
                                    ABLog.i("初始化请求 获取实验参数请求成功:" + paramName + " 未获取到实验参数");

                                    try {
                                        ABLog.i("初始化请求 onSuccess response is empty and return default value: " + defaultValue);
                                        requestHelper.doCallbackOnMainThread(resultCallBack, defaultValue);
                                    } catch (Exception e) {
                                        ABLog.i("初始化请求  onSuccess Exception and return default value: " + defaultValue);
                                        requestHelper.doCallbackOnMainThread(resultCallBack, defaultValue);
                                    }
                                } else {
                                    //实验参数请求成功
                                    ABLog.i("初始化请求 获取实验参数请求成功：" + paramName + "获取到实验参数");

                                    // The parameter name is used both as the experiment map key
                                    // and as the variable name inside that experiment.
                                    Experiment experiment = experimentMap.get(paramName);
                                    if (experiment != null) {
                                        // This can be null, for example when the stored value
                                        // fails to parse for the default's type; then the caller
                                        // gets its default.
                                        Object value = experiment.getVariableValue(paramName, defaultValue);
                                        if (value != null) {
                                            ABLog.i("初始化请求  onSuccess 服务器返回的实验参数: " + value);
                                            requestHelper.doCallbackOnMainThread(resultCallBack, value);
                                        } else {
                                            requestHelper.doCallbackOnMainThread(resultCallBack, defaultValue);
                                        }
                                    } else {
                                        //服务器未配置给出默认值
                                        ABLog.i("初始化请求  onSuccess 实验参数为空 返回默认值: " + defaultValue);
                                        requestHelper.doCallbackOnMainThread(resultCallBack, defaultValue);
                                    }
                                }
                            }
                        }

                        // Released only after every callback has been posted, so no new request
                        // can start while the recorders are being answered.
                        YFABTestApiRequestHelper.isParamRequsting = false;
                        ABLog.d("初始化请求 当前请求并更新完成的配置" + JSONUtils.toLog(experimentMap));
                        // The listener is only told about completion on success; failures just
                        // retry.
                        if (configChangedListener != null) {
                            configChangedListener.onActiveComplete();
                        } else {
                            ABLog.d("当前请求配置更新监听为null");
                        }
                    }
                });
            }
        };

        // A delay of 0 seconds from init posts at once, and the 600-second retry becomes 600000
        // ms.
        int delayedMillis = retryDelaySecs * 1000;
        //延迟发布消息代码
        TaskRunner.getBackHandler().postDelayed(runnable, delayedMillis);
    }

    public void init(Context context, final ABTestConfigChangedListener changedListener) {
        this.mContext = context;
        this.configChangedListener = changedListener;

        // 如果本地存在缓存数据,则装载缓存数据
        YFABTestCacheManager.getInstance().loadExperimentsFromDiskCache();

        try {
            // An exception thrown while checking the interval is caught below, leaving only the
            // disk cache loaded and no request scheduled.
            if (!isNotRequest()) {
                //立刻开始初始化请求AB测试
                ABLog.d("YFemoeABTestHelper不在间隔时间内，立刻开始请求AB测试");
                requestExperimentsAndUpdateCacheWithRetry(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isNotRequest 当前是否还在请求间隔时间内
     * 1、当前如果处于测试模式，则不过滤请求
     * 2、上一次请求成功时间加上服务器设置的请求间隔频率大于当前时间，则过滤
     *
     * @return 是否不需要请求
     */
    public boolean isNotRequest() {
        boolean isNotRequest = false;
        if (IStoreManagerFactory.getStoreManager().getBoolean("key_with_isdebug", false)) {
            ABLog.d("isNotRequest 当前是测试模式,不进行间隔频率过滤");
            return false;
        }

        long successTime = YFABTestCacheManager.getInstance().getAbTestSuccessTime();
        long frequency = YFABTestCacheManager.getInstance().getAbTestFrequency();
        // Intervals of 10 minutes or less are raised to 10, so a zero or missing frequency still
        // enforces a 10-minute gap.
        if (frequency <= 10) {
            frequency = 10;
        }
        ABLog.d("YFemoeABTestHelper" + "当前服务器设置的AB测试请求间隔频率:" + frequency + "分钟" + " 上一次请求AB测试配置成功的时间：" + successTime); //规定间隔时间(单位:分钟)
        frequency = frequency * 60;//转换为秒
        // Both times are Unix seconds. With successTime 1000 and frequency 5 (raised to 10, i.e.
        // 600 s), hopeTime is 1600. At currentTime 1300 the request is skipped with 300 s left,
        // logged as 5 minutes 0 seconds.
        long hopeTime = successTime + frequency; //期望可以请求的时间
        long currentTime = System.currentTimeMillis() / 1000;//当前时间
        if (currentTime < hopeTime) {//当前时间是否小于期望可以请求的时间
            isNotRequest = true;
        }

        if (isNotRequest) {
            long lastTime = hopeTime - currentTime;
            ABLog.d("YFemoeABTestHelper不能请求AB测试，还在间隔时间内 还需：" + (lastTime / 60) + " 分钟 " + lastTime % 60 + "秒");
        }

        ABLog.d("YFemoeABTestHelper 下一次AB测试可以请求的时间: " + hopeTime + " 当前时间:" + currentTime + " 当前时间是否小于下次能够请求时间：" + isNotRequest);
        return isNotRequest;
    }


}
