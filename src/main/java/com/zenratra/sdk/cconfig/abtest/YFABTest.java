/*
 * Process-wide entry point for reading A/B experiment values. initABTest runs once: it creates the
 * singleton with the application context, sets up store management, and starts a shared helper
 * with the config change listener. The synchronous getters read YFABTestCacheManager and fall back
 * to a default, an empty string or null. The fast fetch methods do one of three things: deliver a
 * cached value on the main thread, deliver the default when the helper says no request should be
 * made, or ask YFABTestApiRequestHelper for the experiment with a timeout clamped to 1 to 30
 * seconds.
 */
package com.zenratra.sdk.cconfig.abtest;

import android.content.Context;

import com.zenratra.sdk.cconfig.abtest.core.YFABErrorDispatcher;
import com.zenratra.sdk.cconfig.abtest.core.YFABTestApiRequestHelper;
import com.zenratra.sdk.cconfig.abtest.core.YFABTestCacheManager;
import com.zenratra.sdk.cconfig.abtest.core.YFemoeABTestHelper;
import com.zenratra.sdk.cconfig.abtest.entity.YFABErrorEnum;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.listener.ABTestConfigChangedListener;

public class YFABTest {

    private static final String TAG = "YFABTest";
    /**
     * Null until initABTest gets past its null-context check; once it is set, further initABTest
     * calls return early.
     */
    private static YFABTest sInstance;
    private Context mContext;
    /**
     * Created in initABTest and read by the fast fetch only when nothing is cached; if it is still
     * null there, the exception is caught and logged, and no callback is made.
     */
    private static YFemoeABTestHelper yFemoeABTestHelper;

    /**
     * 30 seconds, which is both the default fetch timeout and the upper bound of the clamp in
     * requestExperimentWithParams.
     */
    protected static final int TIMEOUT_REQUEST = 30 * 1000;

    /**
     * Leaves mContext null and skips store setup; initABTest uses the other constructor.
     */
    YFABTest() {

    }

    private YFABTest(Context context) {
        try {
            // Store setup errors are caught here, so the instance is still created and initABTest
            // goes on to start the helper.
            this.mContext = context.getApplicationContext();
            IStoreManagerFactory.initStoreManager(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.d("YFABTestinitStoreManager is error" + e.getMessage());
        }

    }


    public static void req(){
    }

    /**
     * Initializes the A/B testing SDK. Only the first call takes effect;
     * the application context of the given context is used.
     *
     * @param context 不能为null
     */
    public static synchronized void initABTest(Context context, ABTestConfigChangedListener listener) {
        // The check runs inside the synchronized method, so concurrent first calls create only one
        // instance.
        if (sInstance != null) {
            ABLog.d("YFABTestA/B Testing SDK 重复初始化！只有第一次初始化有效！");
            return;
        }

        // A null context is reported through the error dispatcher instead of throwing, and
        // sInstance stays null, so a later call can still initialize.
        if (context == null) {
            YFABErrorDispatcher.dispatchSABException(YFABErrorEnum.SDK_NULL_CONTEXT);
            return;
        }
        try {
            ABLog.d("YFABTest 当前abTest开始初始化");
            // sInstance is assigned before the helper starts, so if helper init throws, the SDK
            // still counts as initialized and later calls return early.
            sInstance = new YFABTest(context.getApplicationContext());
            yFemoeABTestHelper = new YFemoeABTestHelper();
            yFemoeABTestHelper.init(context.getApplicationContext(),listener);
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.d("YFABTestinitABTest is error" + e.getMessage());

        }
    }

    public static YFABTest shareInstance() {
        // Only logs when the SDK is uninitialized; callers get null and must check for it.
        if (sInstance == null) {
            ABLog.d("YFABTestinitABTest(Context context) 接口调用失败，A/B Testing SDK 未初始化");
        }
        return sInstance;
    }

    /**
     * Delivers the cached experiment value on the main thread if there is one;
     * otherwise delivers the default value when no request should be made,
     * or requests the experiment with the given timeout.
     *
     * @param paramName          实验名称,试验路径
     * @param defaultValue       默认值
     * @param timeoutMillSeconds 超时时间
     * @param resultCallBack     结果回调
     */
    private <T> void fastFetchABTestInner(String paramName,
                                          T defaultValue,
                                          int timeoutMillSeconds,
                                          OnABTestReceivedData<T> resultCallBack) {
        try {
            Object result = YFABTestCacheManager.getInstance().getExperimentValue(paramName, defaultValue);
            ABLog.i("YFABTestfastFetchABTestInner param " + "name: " + paramName + ",default value: " + defaultValue + ", result value :" + result);
            // The fast path needs both a cached value and a callback; a cached value with a null
            // callback falls through to the branches below.
            if (result != null && resultCallBack != null) {
                new YFABTestApiRequestHelper().doCallbackOnMainThread(resultCallBack, (T) result);
            } else {
                // When the helper says not to request, the cached value or else the default is
                // delivered at once instead of making a request.
                if (yFemoeABTestHelper.isNotRequest()) {
                    Object value = result != null ? result : defaultValue;
                    new YFABTestApiRequestHelper().doCallbackOnMainThread(resultCallBack, (T) value);
                }else {
                    // The caller's timeout is passed on unchanged and clamped there.
                    requestExperimentWithParams(paramName, defaultValue, timeoutMillSeconds, resultCallBack);
                }
            }
        } catch (Exception e) {
            ABLog.e(e.getMessage());
        }
    }

    public <T> void fastFetchABTest(final String key,
                                    final T defaultValue,
                                    OnABTestReceivedData<T> resultCallBack) {
        // Uses the default timeout of 30000 ms.
        fastFetchABTestInner(key, defaultValue, TIMEOUT_REQUEST, resultCallBack);
    }

    public void fastFetchABTest(final String key,
                                final String defaultValue,
                                OnABTestReceivedData<String> resultCallBack) {
        fastFetchABTestInner(key, defaultValue, TIMEOUT_REQUEST, resultCallBack);
    }

    public <T> void fastFetchABTest(final String key,
                                    final T defaultValue,
                                    final int timeoutMillSeconds,
                                    OnABTestReceivedData<T> resultCallBack) {
        fastFetchABTestInner(key, defaultValue, timeoutMillSeconds, resultCallBack);
    }


    /**
     * <p>通过实验名称，以及指定的默认值从缓存中获取实验结果</p>
     * <p>若没有缓存值或出现异常,均会返回默认值</p>
     *
     * @param paramName    paramName 实验名称,试验路径
     * @param defaultValue defaultValue 默认值,出现获取实验失败的情况,会返回该默认值
     * @param <T>          支持的参数类型,
     * @return the cached experiment value or the default value
     */
    public <T> T getABTestValue(String paramName, T defaultValue) {

        try {
            ABLog.d("YFABTestfetchCacheABTest param " + "name: " + paramName + ",default value: " + defaultValue);
            Object result = YFABTestCacheManager.getInstance().getExperimentValue(paramName, defaultValue);
            // A null from the cache yields defaultValue, and so does any exception, after it is
            // logged.
            return result != null ? (T) result : defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.e("getABTestValue " + e.getMessage());
            return defaultValue;
        }
    }


    /**
     * <p>通过实验名称，从缓存中获取实验结果</p>
     * <p>若没有缓存值将返回空字符串,出现异常时返回null</p>
     *
     * @param paramName 实验名称,试验路径
     * @return the cached experiment value, "" if there is none, or null on error
     */
    public String getABTestValue(String paramName) {

        try {
            ABLog.d("YFABTestgetABTestValue param " + "name: " + paramName);
            // With a null default, a null from the cache becomes an empty string, while an
            // exception gives null, so callers can tell the two apart.
            String result = YFABTestCacheManager.getInstance().getExperimentValue(paramName, null);
            return result == null ? "" :result;
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.e("getABTestValue not defaultValue " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the cached experiment value for the given key, or null on error.
     *
     * @param paramPath 实验的PATH
     * @return the cached value
     */
    public String getExperimentPath(String paramPath) {

        String result;
        try {
            ABLog.d("YFABTestgetExperimentPath key: " + paramPath);
            // Uses the cache manager's single-argument lookup and returns the result as is, so
            // unlike getABTestValue a null is not turned into an empty string.
            result = YFABTestCacheManager.getInstance().getExperimentValue(paramPath);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            ABLog.e("getABTestValue not defaultValue " + e.getMessage());
        }
        return result;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * @param paramName          请求的实验参数名
     * @param defaultValue       默认值
     * @param timeoutMillSeconds 自定义超时时间,毫秒单位,限制在1000到30*1000之间
     * @param resultCallBack     自定义结果回调类
     */
    private <T> void requestExperimentWithParams(String paramName,
                                                 T defaultValue,
                                                 int timeoutMillSeconds,
                                                 OnABTestReceivedData<T> resultCallBack) {
        // Starts at 30000 ms, so a zero or negative timeout keeps the default.
        int timeOutNow = TIMEOUT_REQUEST;
        try {
            if (timeoutMillSeconds > 0) {
                ABLog.i("YFABTesttimeoutMillSeconds minimum value is 1000ms, timeoutMillSeconds maximum value is 30*1000ms");
                // Clamps into 1000 to 30000 ms: 500 becomes 1000, 5000 stays 5000, and 45000
                // becomes 30000.
                timeOutNow = Math.min(TIMEOUT_REQUEST, Math.max(1000, timeoutMillSeconds));
            } else {
                ABLog.i("YFABTesttimeoutMillSeconds params is not valid: <= 0 and set default value: " + TIMEOUT_REQUEST);
            }
            // Errors while creating or starting the request are only logged, and no callback is
            // made from here.
            YFABTestApiRequestHelper api = new YFABTestApiRequestHelper();
            api.requestExperimentByParamName(paramName, defaultValue, timeOutNow, resultCallBack);
        } catch (Exception e) {
            ABLog.e(e.getMessage());
        }
    }

}
