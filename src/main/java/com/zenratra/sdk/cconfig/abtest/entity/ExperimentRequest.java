/*
 * Builds the JSON body for the experiment request from stored state plus the caller's config_field
 * object. History test ids are added only outside debug mode, the last update time only when it is
 * positive, and the config version always. The config_field entries are merged last, so a key
 * there such as config_version replaces the value set earlier.
 */
package com.zenratra.sdk.cconfig.abtest.entity;

import android.text.TextUtils;

import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.cconfig.abtest.core.YFABTestCacheManager;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.abtest.utils.JSONUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实验的请求
 */
public class ExperimentRequest {
    private static final String TAG = "ExperimentRequest";

    private JSONObject mJSONObject;
    public static String fid = "";

    /**
     * The object may be null, in which case createRequestBody merges nothing from it.
     */
    public ExperimentRequest(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    public JSONObject createRequestBody() {

        JSONObject requestParams = new JSONObject();

        try {

            //历史ABTESTID
            JSONArray his_Abtest = YFABTestCacheManager.getInstance().getHistorytestFromDiskCache();
            if (!IStoreManagerFactory.getStoreManager().getBoolean("key_with_isdebug", false)) {
                ABLog.d("当前不是测试模式，需要添加上次实验参数");
                if (his_Abtest != null) {
                    requestParams.put("history_test", his_Abtest);
                }
            }
            //获取ABTest上次更新时间
            long updateTime = IStoreManagerFactory.getStoreManager().getLong("key_with_updateTime", 0L);
            if (updateTime > 0) {
                requestParams.put("before_update_time", updateTime);
            }
            requestParams.put("config_version", YFRemoteConfig.getVersion());//进行数据版本管理

            //合并config_field中的参数
            if (mJSONObject != null) {
                Iterator<String> iterator = mJSONObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!TextUtils.isEmpty(key)) {
                        Object value = mJSONObject.opt(key);
                        requestParams.put(key, value);
                    }
                }
            }

            ABLog.d(TAG + "getRequestParams | request:\n" + JSONUtils.formatJson(requestParams.toString()));

        } catch (Exception e) {
            e.printStackTrace();
            ABLog.e(TAG + " createRequestBody " + e.getMessage());
        }
        return requestParams;
    }


}
