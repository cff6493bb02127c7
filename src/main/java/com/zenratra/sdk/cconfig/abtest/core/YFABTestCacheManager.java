/*
 * Keeps the A/B test experiment configuration both in memory and in the key-value store from
 * IStoreManagerFactory, and answers parameter lookups from the in-memory copy. A configuration
 * string of the form {"experiments":[...]} uses short keys: path, s, e, v, t and p per experiment,
 * and k, v and t per parameter. It enters through loadExperimentsFromCache,
 * loadExperimentsFromDiskCache or merageExperimentAndLoadCache, and getExperimentsFromMemoryCache
 * parses it into mHashMap, keyed by parameter name. Merging first builds path-keyed maps of the
 * new and stored configs with jsonArrayToMap, combines them with mergeExperiments, turns the
 * result back into the same string form with mapToJsonArray, and then loads it. getExperimentValue
 * reads only mHashMap, so it finds nothing until a load method has run.
 */
package com.zenratra.sdk.cconfig.abtest.core;

import android.text.TextUtils;

import com.zenratra.sdk.cconfig.abtest.entity.Experiment;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.abtest.utils.JSONUtils;
import com.zenratra.sdk.cconfig.utils.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A/B测试本地缓存
 * 缓存信息包括:
 * 1、A/B测试实验缓存结构体
 * 2、A/B测试结构体
 */
public class YFABTestCacheManager {
    private static final String TAG = "YFABTestCacheManager";

    //实验缓存对象，提供极速读取
    public ConcurrentHashMap<String, Experiment> mHashMap = new ConcurrentHashMap<>();
    // 模糊匹配的实验
    private JSONArray mFuzzyExperiments = null;

    //----------------------------单例构造----------------------------------------------

    private static class SensorsABTestCacheManagerStaticNestedClass {
        /**
         * The holder class is initialized only on the first getInstance call, so the single
         * instance is created lazily, and JVM class initialization makes that creation happen once
         * even across threads.
         */
        private static final YFABTestCacheManager INSTANCE =
                new YFABTestCacheManager();
    }

    public static YFABTestCacheManager getInstance() {
        return SensorsABTestCacheManagerStaticNestedClass.INSTANCE;
    }

    private YFABTestCacheManager() {

    }

    /**
     * 从当前缓存中获取对应的实验结构体
     *
     * @param paramName 实验参数名称
     * @return 实验结构体
     */
    private Experiment getExperimentByParamName(String paramName) {
        //按参数名称从缓存中查找对应的实验配置信息
        if (paramName != null && mHashMap.containsKey(paramName)) {
            // mHashMap is keyed by parameter name, not by experiment path, so several keys can
            // point to the same Experiment object.
            return mHashMap.get(paramName);
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 数据解析存入变量map中
     */
    private void parseCache(String experiments, ConcurrentHashMap<String, Experiment> hashMap) {
        // Any exception below ends parsing, but entries already put into hashMap stay, and
        // getExperimentsFromMemoryCache still installs them.
        try {
            JSONArray array = new JSONArray(experiments);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject objExper = array.optJSONObject(i);
                    if (objExper != null) {
                        //解析实验信息
                        Experiment experiment = new Experiment();
                        //标识
                        experiment.path = objExper.optString("path");
                        //如果为空表示没有实验标识就不进行继续解析
                        if (TextUtils.isEmpty(experiment.path)) {
                            // An entry without a path ends the whole parse, not just this entry,
                            // so experiments listed after it are never read.
                            return;
                        }
                        //开关
                        experiment.experimentSwitch = objExper.optInt("s");
                        //是否覆盖参数
                        experiment.experimentExist = objExper.optInt("e");
                        //当前实验版本
                        experiment.experimentVersion = objExper.optLong("v");
                        //当前实验保存时间
                        experiment.experimentTime = objExper.optLong("t");
                        //参数
                        JSONArray paramsArray = objExper.optJSONArray("p");
                        if (paramsArray != null && paramsArray.length() > 0) {
                            //变量集合
                            Map<String, Experiment.Variable> variableMap = new HashMap<>();
                            //遍历解析
                            for (int j = 0; j < paramsArray.length(); j++) {
                                JSONObject varJson = paramsArray.optJSONObject(j);
                                Experiment.Variable variable = new Experiment.Variable();
                                //类型
                                variable.type = varJson.optString("t");
                                //参数名
                                variable.name = varJson.optString("k");
                                //参数值
                                variable.value = varJson.optString("v");
                                // Within one experiment, a later parameter with the same "k"
                                // replaces the earlier one in variableMap.
                                variableMap.put(variable.name, variable);
                                //本地已有参数则不覆盖
                                if (hashMap.containsKey(variable.name)) {
                                    // The first experiment in array order that claims a parameter
                                    // name keeps it; a later experiment listing the same name
                                    // cannot take it over here.
                                    ABLog.d("当前参数key存在，不继续添加" + variable.name);
                                } else {
                                    // Only an experiment with switch 2 and exist 1 becomes
                                    // reachable by parameter name. For example, {"s":2,"e":0}
                                    // still has its variables parsed, but getExperimentValue can
                                    // never find it.
                                    if (experiment.experimentSwitch == 2 && experiment.experimentExist == 1) {
                                        ABLog.d("当前参数key不存在，直接添加到缓存map:" + variable.name);
                                        hashMap.put(variable.name, experiment);
                                    } else {
                                        ABLog.d("当前实验未开启，或者未命中，不取key值" + variable.name);
                                    }
                                }
                            }
                            experiment.variables = variableMap;
                        } else {
                            ABLog.d("当前对应的实验的参数列表为空");
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.e(TAG + " parseCache error " + e.getMessage());
        }
    }

    //内存&磁盘实验缓存信息

    //----------------------------------提供外部的访问方法------------------------------------

    void clearCache() {
        // An empty string clears mHashMap and also overwrites the stored experiments with an empty
        // string, so a later loadExperimentsFromDiskCache finds nothing.
        loadExperimentsFromCache("");
        // Setting the list to null makes isFuzzyExperiments accept every path again.
        mFuzzyExperiments = null;
    }

    /**
     * 获取A/B测试实验最低配置请求次数
     */
    public long getAbTestFrequency() {
        // Falls back to 10 when saveAbTestFrequency has never stored a value.
        long frequency = IStoreManagerFactory.getStoreManager().getLong("abtest_sp_reqfrequency", 10);
        ABLog.d("YFABTestCacheManager" +
                "getAbTestFrequency | ab测试请求频率:\n" +
                frequency);
        return frequency;
    }

    /**
     * 获取A/B测试实验最后请求成功时间
     */
    public long getAbTestSuccessTime() {
        // The value is in seconds, as written by saveAbTestSuccessTime; 0 means no successful
        // request has been recorded.
        long successTime = IStoreManagerFactory.getStoreManager().getLong("abtest_sp_request_sucesstime", 0);
        //以时间戳的方式保存
        ABLog.d("YFABTestCacheManager" +
                "getAbTestSuccessTime | 上次请求实验成功的时间:\n" +
                successTime);
        return successTime;
    }

    /**
     * 获取当前参数的指定数据
     *
     * @param paramName 参数名
     * @param <T>       参数的类型
     */
    @SuppressWarnings("unchecked")
    public <T> T getExperimentValue(String paramName, T t) {
        //当前传入的实验参数命不正确
        if (TextUtils.isEmpty(paramName)) {
            ABLog.d(TAG + String.format("experiment param name：%s，试验参数名不正确，试验参数名必须为非空字符串！", paramName));
            return null;
        }
        // t only serves as a type hint passed on to getVariableValue and as log detail, so a null
        // t is accepted.
        if (t != null) {
            ABLog.d("YFABTestCacheManager" + "getExperimentVariableValue param name: " + paramName + " , type: " + t.getClass());
        }
        // A checkExperimentTime result of true is treated as expired, and the method then returns
        // null just as it does for an unknown parameter.
        Experiment exper = getExperimentByParamName(paramName);
        if (exper != null) {
            //实验过期
            if (exper.checkExperimentTime()) {
                ABLog.d("YFABTestCacheManager" + "getExperimentValue checkExperimentTime 实验过期 return null");
                return null;
            }
            Object value = exper.getVariableValue(paramName, t);
            if (value != null) {
                ABLog.d("YFABTestCacheManager" + "getExperimentValue success and type: " + value.getClass() + " ,value: " + value.toString());
            }
            // The cast is unchecked, so a value of the wrong type surfaces as a ClassCastException
            // at the caller's assignment, not inside this method.
            return (T) value;
        }
        ABLog.d("YFABTestCacheManager" + "getExperimentValue return null 实验不存在");
        return null;
    }

    public String getExperimentValue(String paramName) {
        //当前传入的实验参数命不正确
        if (TextUtils.isEmpty(paramName)) {
            ABLog.d(TAG + String.format("experiment param name：%s，试验参数名不正确，试验参数名必须为非空字符串！", paramName));
            return null;
        }

        Experiment exper = getExperimentByParamName(paramName);
        if (exper != null) {
            //实验过期
            if (exper.checkExperimentTime()) {
                ABLog.d("YFABTestCacheManager" + "getExperimentValue checkExperimentTime 实验过期 return null");
                return null;
            }
            // This returns the path of the experiment that owns the parameter, not the parameter's
            // value.
            return exper.getPath();
        }
        ABLog.d("YFABTestCacheManager" + "getExperimentValue return null 实验不存在");
        return null;
    }

    public ConcurrentHashMap<String, Experiment> getExperimentsFromMemoryCache(String experimentsJson) {

        ConcurrentHashMap<String, Experiment> taHashMap = new ConcurrentHashMap<>();

        // Empty input empties the live cache as well as returning an empty map.
        if (TextUtils.isEmpty(experimentsJson)) {
            mHashMap.clear();
            return taHashMap;
        }
        try {
            JSONObject json = new JSONObject(experimentsJson);
            // optString yields an empty string when the key is missing, which the next check
            // treats like an empty config and clears the cache.
            String experiments = json.optString("experiments");
            if (TextUtils.isEmpty(experiments)) {
                mHashMap.clear();
                return taHashMap;
            }
            parseCache(experiments, taHashMap);
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.d(TAG + "获取缓存中的配置 parseCache is error" + e.getMessage());
        }
        // The live map is replaced with the parse result even if parsing stopped early, so a
        // malformed config leaves only what was read before the failure.
        ABLog.d("当前初始化本地配置缓存" + JSONUtils.toLog(taHashMap));
        //清空当前缓存配置
        mHashMap.clear();
        //重新加载缓存配置
        mHashMap.putAll(taHashMap);
        return taHashMap;
    }

    public JSONArray getHistorytestFromDiskCache() {

        //实验信息
        String storedExperimentsJson = IStoreManagerFactory.getStoreManager().getString("key_experiment_with_distinct_id", "");
        ABLog.d("YFABTestCacheManager" + "getHistorytestFromDiskCache | experiments:\n" + JSONUtils.formatJson(storedExperimentsJson));
        // Returns null when nothing is stored, when "experiments" is missing, or when the array is
        // empty; a parse error after this point returns the partly filled array instead.
        if (TextUtils.isEmpty(storedExperimentsJson)) {
            return null;
        }
        JSONArray historytestArray = new JSONArray();
        try {

            JSONObject json = new JSONObject(storedExperimentsJson);
            String experiments = json.optString("experiments");

            if (TextUtils.isEmpty(experiments)) {
                return null;
            }
            JSONArray tempArr = new JSONArray(experiments);

            if (tempArr.length() <= 0) {
                return null;
            }
            for (int i = 0; i < tempArr.length(); i++) {
                JSONObject objExper = tempArr.optJSONObject(i);
                // Stored "t", "v" and "e" are reported as "time", "version" and "exist"; the
                // switch and the parameters are left out. A non-object element is skipped.
                JSONObject object = new JSONObject();
                if (objExper != null) {
                    //标识
                    object.put("path", objExper.optString("path"));
                    //过期时间
                    object.put("time", objExper.optLong("t"));
                    //版本号
                    object.put("version", objExper.optLong("v"));
                    //是否覆盖代码中的默认值
                    object.put("exist", objExper.optInt("e"));
                    historytestArray.put(object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.e(TAG + " getHistorytestFromDiskCache error " + e.getMessage());
        }


        return historytestArray;
    }

    public boolean isFuzzyExperiments(String path) {
        // With no list saved, every path counts as fuzzy.
        if (mFuzzyExperiments == null) {
            return true;
        }
        int length = mFuzzyExperiments.length();
        for (int i = 0; i < length; i++) {
            try {
                // Only exact string equality matches. A null path throws here, the exception is
                // caught, and the result is false once all entries have been checked.
                if (path.equals(mFuzzyExperiments.getString(i))) {
                    return true;
                }
            } catch (Exception e) {
                ABLog.e(e.getMessage());
            }
        }
        return false;
    }


    /**
     * json 数组转map集合
     */
    public ConcurrentHashMap<String, Experiment> jsonArrayToMap(String newConfig) {
        // Returns null for empty input, whereas a non-empty but unparsable string gives an empty
        // map.
        if (StringUtil.isEmpty(newConfig)) {
            ABLog.d("jsonArrayToMap 当前需要转成map的json为空直接返回");
            return null;
        }
        ConcurrentHashMap<String, Experiment> taHashMap = new ConcurrentHashMap<>();

        try {
            JSONObject json = new JSONObject(newConfig);
            String experiments = json.optString("experiments");
            // Unlike parseCache, the result here is keyed by path, and every experiment is kept
            // whatever its switch or exist value, because merging needs the full set.
            JSONArray array = new JSONArray(experiments);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {

                    JSONObject objExper = array.optJSONObject(i);
                    if (objExper != null) {
                        //解析实验信息
                        Experiment experiment = new Experiment();
                        //标识
                        experiment.path = objExper.optString("path");
                        //如果为空表示没有实验标识就不进行继续解析
                        if (TextUtils.isEmpty(experiment.path)) {
                            // As in parseCache, a missing path stops reading the rest of the
                            // array.
                            break;
                        }
                        //开关
                        experiment.experimentSwitch = objExper.optInt("s");
                        //是否覆盖参数
                        experiment.experimentExist = objExper.optInt("e");
                        //当前实验版本
                        experiment.experimentVersion = objExper.optLong("v");
                        //当前实验保存时间
                        experiment.experimentTime = objExper.optLong("t");
                        //参数
                        JSONArray paramsArray = objExper.optJSONArray("p");
                        if (paramsArray != null && paramsArray.length() > 0) {
                            //变量集合
                            Map<String, Experiment.Variable> variableMap = new HashMap<>();
                            //遍历解析
                            for (int j = 0; j < paramsArray.length(); j++) {
                                JSONObject varJson = paramsArray.optJSONObject(j);
                                Experiment.Variable variable = new Experiment.Variable();
                                //类型
                                variable.type = varJson.optString("t");
                                //参数名
                                variable.name = varJson.optString("k");
                                //参数值
                                variable.value = varJson.optString("v");
                                variableMap.put(variable.name, variable);
                            }
                            experiment.variables = variableMap;
                        }
                        // A later experiment with the same path replaces an earlier one.
                        taHashMap.put(experiment.path, experiment);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ABLog.d("jsonArrayToMap" + e.getMessage());
        }
        ABLog.d("YFABTestCacheManager" + "当前数组转成map:\n" + JSONUtils.toLog(taHashMap));
        return taHashMap;
    }

    /**
     * 更新A/B测试实验
     *
     * @param experimentsStr 实验配置信息
     */
    public ConcurrentHashMap<String, Experiment> loadExperimentsFromCache(String experimentsStr) {
        // Memory is updated before the raw string is stored, and the string is stored unchanged
        // even when it failed to parse.
        ConcurrentHashMap<String, Experiment> taHashMap = getExperimentsFromMemoryCache(experimentsStr);
        saveExperiments2DiskCache(experimentsStr);
        return taHashMap;
    }

    /**
     * 从磁盘缓存加载A/B测试实验到内存
     */
    public void loadExperimentsFromDiskCache() {
        //实验信息
        String experimentsJson = IStoreManagerFactory.getStoreManager().getString("key_experiment_with_distinct_id", "");
        // Disk is only read here and never rewritten, unlike loadExperimentsFromCache.
        ABLog.d("YFABTestCacheManager" + "loadExperimentsFromDiskCache | experiments:\n" + JSONUtils.formatJson(experimentsJson));
        //更新内存缓存
        getExperimentsFromMemoryCache(experimentsJson);
    }

    public String mapToJsonArray(ConcurrentHashMap<String, Experiment> taHashMap) {
        // A null map gives a null string; loadExperimentsFromCache treats that as empty and clears
        // the memory cache.
        if (taHashMap == null) {
            ABLog.d("当前需要转成json的map为null");
            return null;
        }
        JSONArray joArray = new JSONArray();
        try {
            Iterator<Map.Entry<String, Experiment>> iterator = taHashMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Experiment> entry = iterator.next();
                Experiment value = entry.getValue();
                ABLog.d("当前获取到的实验" + entry.getKey());
                // The keys match those read by parseCache and jsonArrayToMap, so the output
                // round-trips. putOpt omits a key whose value is null, so a null path or parameter
                // name disappears instead of being written as null.
                JSONObject expJson = new JSONObject();
                //实验开关
                expJson.putOpt("s", value.experimentSwitch);
                //实验保存时间
                expJson.putOpt("t", value.experimentTime);
                //实验版本
                expJson.putOpt("v", value.experimentVersion);
                //实验覆盖Key
                expJson.putOpt("e", value.experimentExist);
                //实验标识
                expJson.putOpt("path", value.path);

                //构造当前实验下的参数集合
                JSONArray parArray = new JSONArray();
                if (value.variables != null && value.variables.size() > 0) {
                    Iterator<Map.Entry<String, Experiment.Variable>> variableIterator = value.variables.entrySet().iterator();
                    while (variableIterator.hasNext()) {
                        Map.Entry<String, Experiment.Variable> variableEntry = variableIterator.next();
                        Experiment.Variable variable = variableEntry.getValue();
                        ABLog.d("当前获取到的参数名" + variableEntry.getKey());
                        JSONObject parObj = new JSONObject();
                        //参数名
                        parObj.putOpt("k", variable.name);
                        //参数值
                        parObj.putOpt("v", variable.value);
                        //参数类型
                        parObj.putOpt("t", variable.type);
                        parArray.put(parObj);
                    }
                }
                // "p" is always written, as an empty array when there are no variables; parseCache
                // then only logs an empty parameter list for that experiment.
                expJson.putOpt("p", parArray);
                joArray.put(expJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ABLog.e(TAG + " mapToJsonArray error " + e.getMessage());
        }
        JSONObject objExpe = new JSONObject();
        try {
            // The result is an object wrapping the array under "experiments", the same shape the
            // parsing methods expect, not a bare array.
            objExpe.put("experiments", joArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ABLog.d(TAG + "当前合并后的map转成的json配置:\n" + objExpe.toString());
        return objExpe.toString();
    }

    public ConcurrentHashMap<String, Experiment> merageExperimentAndLoadCache(String newConfig) {
        // newConfig must be non-null, because the toString call here throws otherwise.
        ABLog.d(TAG + " 开始进行新老配置合并,新配置：\n" + newConfig.toString());
        //上一次保存的配置
        String storedExperimentsJson = IStoreManagerFactory.getStoreManager().getString("key_experiment_with_distinct_id", "");
        // If nothing is stored, jsonArrayToMap returns null for the old side and mergeExperiments
        // returns the new map unchanged. If both sides are empty, the merge yields null,
        // mapToJsonArray returns null, and loading that clears the memory cache.
        ABLog.d(TAG + " 开始进行新老配置合并,旧配置：" + storedExperimentsJson.toString());
        //合并配置并进行更新缓存
        String mixConfig = mapToJsonArray(mergeExperiments(jsonArrayToMap(newConfig), jsonArrayToMap(storedExperimentsJson)));
        //更新老的缓存对象
        return loadExperimentsFromCache(mixConfig);
    }

    /**
     * 合并配置文件
     *
     * @param newMap 新下发配置
     * @param oldMap 本地缓存配置
     * @return map类型
     */
    public ConcurrentHashMap<String, Experiment> mergeExperiments(ConcurrentHashMap<String, Experiment> newMap, ConcurrentHashMap<String, Experiment> oldMap) {
        // A null oldMap returns newMap as it is, and newMap may itself be null.
        if (oldMap == null) {
            ABLog.d("mergeExperiments 当前本地缓存为空，直接返回新配置" + JSONUtils.toLog(newMap));
            return newMap;
        } else {
            // An empty new config lists no experiments, like a reply without any.
            if (newMap == null) newMap = new ConcurrentHashMap<>();
            //先从旧的改变属性
            Iterator<Map.Entry<String, Experiment>> iteratorOld = oldMap.entrySet().iterator();
            // Removing from a ConcurrentHashMap while iterating over it does not throw
            // ConcurrentModificationException, so this loop can prune oldMap in place.
            while (iteratorOld.hasNext()) {
                Map.Entry<String, Experiment> oldEntry = iteratorOld.next();
                Experiment pathValue = oldEntry.getValue();

                //检测旧的
                if (pathValue.checkExperimentTime()) {
                    ABLog.d("mergeExperiments 实验过期，移除实验:" + pathValue.path);
                    oldMap.remove(oldEntry.getKey());
                }

                // Both checks can remove the same key, and the second removal is then a no-op.
                // After this loop, oldMap holds only unexpired paths that the new config also
                // lists.
                if (!newMap.containsKey(oldEntry.getValue().path)) {
                    ABLog.d("mergeExperiments 新下发配置不包含老配置path，移除实验:" + pathValue.path);
                    oldMap.remove(oldEntry.getKey());
                }
            }

            Iterator<Map.Entry<String, Experiment>> iteratorNew = newMap.entrySet().iterator();
            while (iteratorNew.hasNext()) {
                Map.Entry<String, Experiment> newEntry = iteratorNew.next();
                // Example: old A{v=1, x="1"} and new A{v=2, x="9", y="2"} plus new B give A{v=2,
                // x="1", y="2"} together with B.
                if (oldMap.containsKey(newEntry.getValue().path)) {
                    Experiment oldEx = oldMap.get(newEntry.getValue().path);
                    Experiment newEx = newEntry.getValue();

                    // Experiment metadata always comes from the new config.
                    oldEx.experimentTime = newEx.experimentTime;
                    oldEx.experimentExist = newEx.experimentExist;
                    oldEx.experimentVersion = newEx.experimentVersion;
                    oldEx.experimentSwitch = newEx.experimentSwitch;

                    //合并参数
                    if (!(newEx.variables == null || newEx.variables.size() == 0)) {
                        Iterator<Map.Entry<String, Experiment.Variable>> iteratorNewV = newEx.variables.entrySet().iterator();
                        while (iteratorNewV.hasNext()) {
                            Map.Entry<String, Experiment.Variable> entryNewV = iteratorNewV.next();
                            // Old parameter values win, and only names missing from the old
                            // experiment are added. If the old experiment has no variable map,
                            // none of the new ones are added.
                            if (oldEx.variables != null && !oldEx.variables.containsKey(entryNewV.getKey())) {
                                oldEx.variables.put(entryNewV.getKey(), newEx.variables.get(entryNewV.getKey()));
                            }
                        }
                    }
                } else {
                    // New paths enter as the new objects; this includes paths that were dropped
                    // above as expired.
                    oldMap.put(newEntry.getValue().path, newEntry.getValue());
                }
            }
            ABLog.d(TAG + " 合并后的配置" + JSONUtils.toLog(oldMap));
            // The returned map is the caller's oldMap, modified in place.
            return oldMap;
        }
    }

    public void saveAbTestFrequency(long frequencyTime) {
        ABLog.d(TAG + "更新实验请求频率成功:\n" + frequencyTime);
        // getAbTestFrequency reads this value back, falling back to 10 when it is absent.
        IStoreManagerFactory.getStoreManager().putLong("abtest_sp_reqfrequency", frequencyTime);
    }

    /**
     * 保存A/B最后请求成功时间
     */
    public void saveAbTestSuccessTime() {
        // Stored as whole seconds since the epoch, not milliseconds.
        long requestSuccessTime = System.currentTimeMillis() / 1000;
        ABLog.d(TAG + "更新实验请求时间成功:\n" + requestSuccessTime);
        //以时间戳的方式保存
        IStoreManagerFactory.getStoreManager().putLong("abtest_sp_request_sucesstime", requestSuccessTime);
    }

    /**
     * 保存A/B测试实验到硬盘中
     *
     * @param experiments 实验配置信息
     */
    public void saveExperiments2DiskCache(String experiments) {
        ABLog.d(TAG + "更新试验数据成功:\n" + experiments);
        // This is the same key read by loadExperimentsFromDiskCache, getHistorytestFromDiskCache
        // and merageExperimentAndLoadCache.
        IStoreManagerFactory.getStoreManager().putString("key_experiment_with_distinct_id", experiments);
    }

    public void saveFuzzyExperiments(JSONArray fuzzyExperiments) {
        // The array reference is kept as it is, and passing null restores the accept-every-path
        // behaviour of isFuzzyExperiments.
        mFuzzyExperiments = fuzzyExperiments;
    }

}
