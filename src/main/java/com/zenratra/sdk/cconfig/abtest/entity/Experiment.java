/*
 * Holds one experiment decoded from the server: its switch, expiry, existence flag, version and a
 * map of named variables whose values are kept as strings. getVariableValue converts a variable's
 * string to the Java type of the caller's default. checkTypeIsValid compares that default against
 * the variable's declared type name. The two are independent, so a caller that wants both the type
 * check and the value must call both. checkExperimentTime compares the expiry with the current
 * time in seconds, and treats the experiment as live whenever the store's debug flag is set.
 */
package com.zenratra.sdk.cconfig.abtest.entity;

import android.text.TextUtils;

import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实验
 */
public class Experiment {

    private static final String TAG = "SAB.Experiment";

    /**
     * 实验的路径
     */
    public String path;
    /**
     * 实验强制开关
     */
    public int experimentSwitch;
    /**
     * 实验的过期时间（秒）
     */
    public long experimentTime;
    /**
     * 实验是否存在
     */
    public int experimentExist;
    /**
     * 当前实验的版本
     */
    public long experimentVersion;

    /**
     * 实验所携带的参数
     */
    public Map<String, Variable> variables;

    public String getPath() {
        return path;
    }

    @Override public String toString() {
        return "Experiment{" +
            "path='" + path + '\'' +
            ", experimentSwitch=" + experimentSwitch +
            ", experimentTime=" + experimentTime +
            ", experimentExist=" + experimentExist +
            ", experimentVersion=" + experimentVersion +
            ", variables=" + variables +
            '}';
    }

    /**
     * value holds the raw string and type the server's type name, which checkTypeIsValid matches
     * against string, boolean, number and json.
     */
    public static class Variable {
        public String name;
        public String value;
        public String type;

        @Override public String toString() {
            return "Variable{" +
                "key='" + name + '\'' +
                ", value='" + value + '\'' +
                ", type='" + type + '\'' +
                '}';
        }
    }


    /**
     * 获取指定参数的值
     *
     * @param paramName  参数名称
     * @param defaultVal 参数默认
     * @param <T>        兼容Integer,Boolean,Long,Double,String,JSONObject类型
     * @return 参数值
     */
    public <T> T getVariableValue(String paramName, T defaultVal) {

        Variable variableByParamName = getVariableByParamName(paramName);
        // A missing variable, or one with no type, yields null rather than the default; the caller
        // then substitutes the default itself.
        if (variableByParamName == null || TextUtils.isEmpty(variableByParamName.type)) {
            ABLog.d(TAG + "getExperimentVariable is null");
            return null;
        }
        Object variableValue = null;
        try {
            // With a null default there is no target type, so the raw string is returned; a null
            // value becomes the text "null".
            if (defaultVal == null) {
                variableValue = String.valueOf(variableByParamName.value);
            } else if (defaultVal instanceof Integer) {
                // Parse failures, such as "1.5" against an Integer default, are caught below and
                // leave the result null.
                variableValue = Integer.parseInt(variableByParamName.value);
            } else if (defaultVal instanceof Long) {
                variableValue = Long.parseLong(variableByParamName.value);
            } else if (defaultVal instanceof Double) {
                variableValue = Double.parseDouble(variableByParamName.value);
            } else if (defaultVal instanceof Boolean) {
                // parseBoolean never throws: only "true", in any letter case, gives true, so "yes"
                // becomes false.
                variableValue = Boolean.parseBoolean(variableByParamName.value);
            } else if (defaultVal instanceof String) {
                variableValue = String.valueOf(variableByParamName.value);
            } else if (defaultVal instanceof JSONObject) {
                try {
                    variableValue = new JSONObject(variableByParamName.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ABLog.e("getExperimentVariable JSONObject catch error " + e.getMessage());
                }
            }
        } catch (Exception e) {
            ABLog.d(TAG + "getExperimentVariable is error" + e.getMessage());
        }

        return (T) variableValue;
    }

    /**
     * 获取指定参数的变量
     *
     * @param paramName 参数名称
     * @return 参数变量
     */
    public Variable getVariableByParamName(String paramName) {
        return variables.get(paramName);
    }

    /**
     * 检查参数和配置的类型是否一致
     *
     * @param paramName  参数名称
     * @param defaultVal 提供的默认值
     * @return 类型是否一致
     */
    public <T> boolean checkTypeIsValid(String paramName, T defaultVal) {
        // A null default accepts whatever type the server declared.
        if (defaultVal == null) {
            return true;
        } else {

            Variable variableByParamName = getVariableByParamName(paramName);
            if (variableByParamName == null || TextUtils.isEmpty(variableByParamName.type)) {
                ABLog.d(TAG + "checkTypeIsValid type is null");
                return false;
            }

            ABLog.d(TAG + "checkTypeIsValid params type: " + defaultVal.getClass().toString() + ", experiment type:" + variableByParamName.type);
            switch (variableByParamName.type) {
                case "string":
                    return defaultVal instanceof String;
                case "boolean":
                    return defaultVal instanceof Boolean;
                case "number":
                    // Any Number passes, so Integer, Long and Double defaults are all valid for a
                    // number variable.
                    return defaultVal instanceof Number;
                case "json":
                    return defaultVal instanceof JSONObject;
                default:
                    return false;
            }
        }
    }

    /**
     * 检查当前实验时间是否过期
     *
     * @return 是否过期
     */
    public boolean checkExperimentTime() {

        if (IStoreManagerFactory.getStoreManager().getBoolean("key_with_isdebug", false)) {
            ABLog.d("checkExperimentTime 当前是测试模式,默认实验进行中");
            return false;
        }

        boolean isOutime = false;
        //过期时间
        long expiredTime = experimentTime;
        //当前系统时间
        long currentTime = System.currentTimeMillis() / 1000;//单位：秒

        // Expired only when the expiry is strictly earlier: expiry 500 at current time 501 is
        // expired, while expiry 500 at time 500 is still running.
        if (expiredTime < currentTime) {
            isOutime = true;
            ABLog.d("checkExperimentTime 实验过期时间小于当前时间，实验过期");
        } else {
            ABLog.d("checkExperimentTime 实验过期时间大于当前时间，实验进行中");
        }
        return isOutime;
    }
}
