/*
 * Keeps a remote key/value configuration for an Android app in one shared instance. On startup,
 * initCofig reads defaults from an XML resource into a staging map, lays the last stored remote
 * row from the database over them, and swaps the result into the active map that getConfigValue
 * reads under a read/write lock. A Timer posts a fetch request, and remoteConfigSucess records
 * timing values, stores a new inactive row, and then either notifies a listener or activates the
 * row at once. A separate "operation" key/value set is downloaded by version and kept in the cache
 * under prefixed keys. Set the resource id, settings and listeners before initCofig, so the first
 * load and the callbacks see them.
 */
package com.zenratra.sdk.cconfig;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenratra.sdk.cconfig.abtest.OnABTestReceivedData;
import com.zenratra.sdk.cconfig.abtest.YFABTest;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.abtest.utils.JSONUtils;
import com.zenratra.sdk.cconfig.db.DBAdapter;
import com.zenratra.sdk.cconfig.db.SharedPreferencesUtils;
import com.zenratra.sdk.cconfig.entry.Entry;
import com.zenratra.sdk.cconfig.entry.SqlitTableKey;
import com.zenratra.sdk.cconfig.listener.ABTestConfigChangedListener;
import com.zenratra.sdk.cconfig.listener.ConfigStatusChangedListener;
import com.zenratra.sdk.cconfig.listener.OptConfigChangedListener;
import com.zenratra.sdk.cconfig.runnable.RunnableActivityData;
import com.zenratra.sdk.cconfig.utils.HttpUtil;
import com.zenratra.sdk.cconfig.utils.ParmUtils;
import com.zenratra.sdk.cconfig.utils.StringUtil;
import com.zenratra.sdk.cconfig.utils.YLog;
import com.zenratra.utils.CacheUtils;
import com.zenratra.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class YFRemoteConfig {
	public static final String TAG = "YFRemoteConfig";


	/**
	 * Set only by initABTest. It gates the A/B getters and the A/B start in onActivityStarted.
	 */
	private boolean abTestEnble = false;

	private static Context context;
	/**
	 * Only stored and returned here. It starts as an empty object and setCustomProps ignores null,
	 * so it is never null.
	 */
	private JSONObject custom_props = new JSONObject();
	/**
	 * Resource id from setDefaults. initxml skips ids of zero or less, so no defaults load until
	 * this is set.
	 */
	private int xmlid;
	private static CacheUtils cacheUtils;
	private ActivityLifecycleCallbackImpl mActivityLifecycleCallbacksImpl;
	/**
	 * Set to true once by initCofig. While it is false, getConfigValue returns null,
	 * activeFetchConfig returns early, and onActivityStarted starts no fetch.
	 */
	public static boolean isCcable;
	public static boolean isInland;
	/**
	 * Makes getConfig run once, from whichever comes first: initCofig given an Activity, or the
	 * first onActivityStarted.
	 */
	private volatile boolean launch = false;
	private volatile boolean launchABTest = false;
	/**
	 * Measured in seconds: 4*60*60 = 14400, which is four hours. It is the timer period
	 * (multiplied by 1000 for milliseconds) and the delay used after a success or while still
	 * inside the request interval.
	 */
	private static final long DELAY_TIME = 4 * 60 * 60L;
	/**
	 * Retry delay in seconds after a non-200 reply or a request error: 60*10 = 600, which is ten
	 * minutes.
	 */
	private static long fail = 60 * 10L;

	private ConfigStatusChangedListener configStatusChangedListener;
	private ABTestConfigChangedListener abTestConfigChangedListener;
	private OptConfigChangedListener optConfigChangedListener;
	private Timer timer;
	private TimerTask task;

	/**
	 * Operation keys from the last saved set. initOperationConfig compares the new key list
	 * against this one to blank dropped keys, then replaces it.
	 */
	private List<String> cachkeylist = new ArrayList<>();


	/**
	 * Holder-class idiom: the instance is built when YFRemoteConfigInstance is first loaded, and
	 * JVM class initialisation makes that creation happen once.
	 */
	public static YFRemoteConfig getInstance() {
		return YFRemoteConfigInstance.yfRemoteConfig;
	}


	/**
	 * Prefix for operation values in the cache, so key "a" is stored as "operation_a" and stays
	 * apart from other cache entries.
	 */
	private static final String opeKey = "operation_";

	/**
	 * matches() must cover the whole key: a letter or underscore, then 1 to 255 letters, digits or
	 * underscores, so 2 to 256 characters in all. "ad_1" passes; "1ad" fails, and so does the
	 * one-character key "a".
	 */
	public static final Pattern PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]{1,255}");
	/**
	 * activeEntryMap holds the active config that getConfigValue reads. xmlentyMap is a staging map,
	 * filled from XML and then overlaid with stored remote entries.
	 */
	private static Map<String, Entry> activeEntryMap = new HashMap<String, Entry>();
	/**
	 * Raw XML defaults by key, written by initxml next to the staging entries.
	 */
	private static Map<String, String> xmlValueMap = new HashMap<String, String>();
	/**
	 * Staging map: initxml fills it, initSqlite overlays remote entries and copies it into
	 * activeEntryMap, then clears it.
	 */
	private static Map<String, Entry> xmlentyMap = new HashMap<String, Entry>();
	/**
	 * A fair lock that guards both entry maps. Because it is reentrant, activityConfing can hold
	 * the write lock and still call initxml and initSqlite, which lock it again.
	 */
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
	/**
	 * Guards the operation values in the cache. getOptConfigValue takes the write side, so its
	 * reads are serialised with each other and with updates.
	 */
	private final ReadWriteLock readWriteLockope = new ReentrantReadWriteLock(true);

	/**
	 * After a new fetch, this decides whether to activate at once (auto update mode) or only
	 * notify the listener.
	 */
	private RemoteConfigSettings remoteConfigSettings;

	private YFRemoteConfig() {

	}
	/**
	 * Called with the decoded body of a 200 reply. Every step runs under the write lock, and the
	 * finally block releases it. Exceptions such as malformed JSON are swallowed, so a partly
	 * applied response keeps whatever steps already ran.
	 */
	public void remoteConfigSucess(String responseData) {

		//若远程数据为空，取消流程
		if (TextUtils.isEmpty(responseData)) return;
		try {
			readWriteLock.writeLock().lock();
			JSONObject jsonObject = new JSONObject(responseData);
			int debug = 0;

			if (jsonObject.has("debug")){
				debug = jsonObject.getInt("debug");
			}

			if (jsonObject.has("version")) {
				long version = jsonObject.getLong("version");
				setVersionToSp(version);
			}

			long updateTime = 0;
			if (jsonObject.has("updateTime")) {
				updateTime = jsonObject.getLong("updateTime");
			}
			long reqFrequency = 0;
			if (jsonObject.has("reqFrequency")){
				reqFrequency = jsonObject.getLong("reqFrequency");
			}

			// Replaces the running timer, so the next fetch comes four hours after this success no
			// matter what reqFrequency says.
			restartTimer(DELAY_TIME);

			//请求成功 记录当前时间 (秒级)
			long reqSuccessTime = System.currentTimeMillis() / 1000;
			cacheUtils.putLong("cconfig_sp_request_sucesstime", reqSuccessTime);
			YLog.d("YFRemoteConfig " + "记录请求成功时间:" + reqSuccessTime);
			if (cacheUtils != null){
				cacheUtils.putLong("cconfig_sp_reqfrequency", reqFrequency);
			}
			long optVersion = 0;
			if (jsonObject.has("optVersion")){
				optVersion = jsonObject.getLong("optVersion");
			}
			String optUrl = "";
			if (jsonObject.has("optUrl")){
				optUrl = jsonObject.getString("optUrl");
			}

			// Any value other than 1 stores 0, so debug mode lasts only while the server keeps
			// sending 1.
			if (debug == 1){
				cacheUtils.putLong("cconfig_sp_request_debug",1);
			}else {
				cacheUtils.putLong("cconfig_sp_request_debug",0);
			}


			// Runs before the updateTime check, so operation values can change even when the main
			// data does not. The download is asynchronous.
			getOperationConfig(optUrl,optVersion);
			// isGetConfig also stores updateTime as a side effect. A later response with the same
			// updateTime returns false and its data is not inserted again, unless the insert failed.
			if (isGetConfig(updateTime)){
				String config = "";
				if (jsonObject.has("data")){
					config = jsonObject.getString("data");
				}
				// Active flag "0" stores the row as not yet applied. updateTime goes into the __ts
				// column as text.
				if (!insterConfigtoDb(config, String.valueOf(updateTime), "0")) {
					// Removing the stored updateTime makes isGetConfig return true again for the
					// same value, so the next identical response retries the insert.
					SharedPreferencesUtils.getSharedPreferences(context).edit().remove("cconfig_sp_last_request_time").commit();
					return;
				}
				// Called only after the new row was inserted.
				DBAdapter.getInstance(context).deleteConfig();
				YLog.d("YFRemoteConfig" + "get new config success:"+remoteConfigSettings.isAutoUpdateModeEnabled());
				// With no settings object, nothing is notified or activated here.
				if (null != remoteConfigSettings){
					// Manual mode only tells the listener that a fetch finished and leaves
					// activation to the app. Auto mode runs activeFetchConfig on this thread.
					if (!remoteConfigSettings.isAutoUpdateModeEnabled()){
						if (null != configStatusChangedListener){
							configStatusChangedListener.onFetchComplete();
						}
					}else {
						activeFetchConfig();
					}
				}

			}
		} catch (final Exception ex) {
		}finally {
			readWriteLock.writeLock().unlock();
		}
	}

	public static String getVersion(){
		return "1.1.0";
	}

	/**
	 * 更新运营参数版本参数 如果满足更新条件 则请求zip获取运营文件
	 */
	private void getOperationConfig(String optUrl,long optVersion){
		try {
			//服务器配置接口不处理空信息和没有版本号的
			if (optVersion == 0 || cacheUtils == null) {
				YLog.d("YFRemoteConfig" + "[getOperationConfig] 当前运营参数版"
						+ "本为0 不处理");
				return;
			}

			//如果本地保存的版本和线上的版本相同 那么选择不处理
			long localOptVersion = cacheUtils.getLong("cconfig_sp_last_optversion",0);
			// A stored 0 means no version has been applied yet, so any nonzero version downloads.
			// Example: local 5 and server 5 are skipped; server 6 downloads.
			if (localOptVersion != 0 && optVersion == localOptVersion){
				YLog.d("YFRemoteConfig"
						+ "当前运营参数版本为0 或者版本相等 不处理" +
						" 线上版本：" + optVersion + " 本地版本：" + localOptVersion);
				return;
			}

			String url = optUrl;
			if (StringUtil.isBlank(optUrl)){
				YLog.d("YFRemoteConfig" + "[getOperationConfig] 当前运营参数地"
						+ "址获取为空 使用默认值");
				if (isInland){
					url = HttpUtil.optet_url_inland;
				}else {
					url = HttpUtil.optet_url;
				}

			}

			if (!isHttpOrHttps(url)){
				YLog.d("YFRemoteConfig" + "[getOperationConfig] 当前运营参数地"
						+ "址不是http或者https开头 使用默认值");
				url = HttpUtil.optet_url;
				if (isInland){
					url = HttpUtil.optet_url_inland;
				}
			}
			// url + appid/1/optversion.zip
			String appDid = ParmUtils.getMetaData(context,"EAS_APP_ID");
			String appendUrl = url + "/" + appDid + "/1/" + optVersion + ".zip";
			YLog.d("YFRemoteConfig" + "[getOperationConfig] 开始获取运"
					+ "营参数 request url:"+appendUrl);
			//开始请求
			HttpUtil.get(appendUrl, new HttpUtil.CallBack() {
				@Override
				public void onSuccess(HttpUtil.Response response) {
					YLog.d("YFRemoteConfig"+"getOperationConfig onSuccess code："+response.responseCode);
					YLog.d("YFRemoteConfig"+"getOperationConfig onSuccess respse："+response.responseContent);
					if (StringUtil.isBlank(response.responseContent)){
						return;
					}
					String data = "";
					try {
						JSONObject optObj = new JSONObject(response.responseContent);

						if(optObj.has("data")){
							data = optObj.getString("data");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					initOperationConfig(data,optVersion);
				}

				@Override
				public void onError(HttpUtil.Response response) {
					YLog.d("YFRemoteConfig"+"[getOperationConfig] fail:" + response.errorMessage+" code:"+response.responseCode+" "+response.responseContent);
				}
			});

		}catch (Exception e){

		}
	}

	/**
	 * 初始化运营参数
	 */
	private void initOperationConfig(String responData,long version){
		try {
            YLog.d("YFRemoteConfig" + "[getOperationConfig] 更新运营参数"
                    + "配置");
			// The write lock stops getOptConfigValue from reading while keys are rewritten and
			// blanked.
			readWriteLockope.writeLock().lock();
			if (TextUtils.isEmpty(responData)) {
				return;
			}
			// An element that fails to parse throws past the inner catch to the outer one. Items
			// already written stay, but the key list and version are not saved, so the next
			// response retries.
			JSONArray jsonArray = new JSONArray(responData);
			int count = jsonArray.length();
            List<String> alkeyList = new ArrayList<>(7);
			for (int i = 0; i < count; i++) {
				JSONObject itemObject = new JSONObject(
						jsonArray.getString(i));
				try {
					Entry entry = new Entry();
					String key = "";
					// An item without "k" keeps key "", so its value is neither stored nor listed.
					if (itemObject.has("k")) {
						key = itemObject.getString("k");
						entry.key = key;
						alkeyList.add(key);
					}
					if (itemObject.has("v")) {
						entry.value = itemObject.getString("v");
					}

					if (!TextUtils.isEmpty(key) && null != cacheUtils) {
						cacheUtils.put(opeKey + entry.key,entry.value);
						YLog.d("YFRemoteConfig"
								+ "更新运营参数到本地 key:"+entry.key+",size:"+entry.value.getBytes().length+"");
					}

				} catch (final Exception ex) {
					YLog.d("YFRemoteConfig"+"处理在线参数异常："+ex.getMessage());
				}
			}

			YLog.d("YFRemoteConfig" + "[getOperationConfig] 开始删除key处理");

			//处理删除的key
			for(String ke : cachkeylist){
				if (!alkeyList.contains(ke)){
					cacheUtils.put(opeKey + ke,"");
					YLog.d("YFRemoteConfig" + "[getOperationConfig] 不在配置"
							+ "列表的key需要删除 keyname:"+ke);
				}
			}

			YLog.d("YFRemoteConfig" + "[getOperationConfig] 开始all"
					+ "key保存处理");
			//保存alllkey
			if (null != cacheUtils){
				// Saved so initCofig can restore the list on the next start. The field is replaced
				// only after the blanking loop has walked the old list.
				cacheUtils.putObject("operation_allkey",alkeyList);
				cachkeylist = alkeyList;
				YLog.d("YFRemoteConfig" + "[getOperationConfig] 更新运"
						+ "营参数key列表到缓存中:"+alkeyList.toString());
			}
			// Written last, only after the whole array was handled, so a failed update keeps the
			// old version and is tried again.
			cacheUtils.putLong("cconfig_sp_last_optversion", version);
			if (null != optConfigChangedListener){
				optConfigChangedListener.onActiveComplete();
			}

		} catch (final Exception ex) {
		}finally {
			readWriteLockope.writeLock().unlock();
		}


	}

	/**
	 * Posts jsonData to the address in key. On success, handlerMessageTwo with code 2 keeps the
	 * request data. Failures are only logged.
	 */
	private void requestAbLog(String key, final String jsonData){
		try {
			HttpUtil.post(key, null, jsonData, false, new HttpUtil.CallBack() {
				@Override
				public void onSuccess(HttpUtil.Response response) {
					YLog.d("YFRemoteConfig request abLog onSuccess code："+response.responseCode);
					handlerMessageTwo(2, response.responseContent,jsonData);
				}

				@Override
				public void onError(HttpUtil.Response response) {
					YLog.d("YFRemoteConfig" + "[imprint] fail:" + response.errorMessage+" code:"+response.responseCode+" "+response.responseContent);
				}
			});


		}catch (final Exception ex){

		}

	}

	/**
	 * Shared setup for initCofig and initABTest. The null checks make later calls change nothing.
	 * The first call keeps the context, creates the cache, reads APP_INLAND meta-data, and records
	 * the first start time in seconds only if none is stored.
	 */
	public void baseInit(Context paramContext) {
		try {
			if (null == paramContext){
				return;
			}
			if (null == context) {
				context = paramContext;
			}
			if (null == cacheUtils){
				cacheUtils = CacheUtils.get(paramContext);
				isInland = ParmUtils.getBoobleMetaData(paramContext,"APP_INLAND");
				//记录首次启动时间
				long firstStartTime = cacheUtils.getLong("abtest_first_start_time",0);
				if (firstStartTime == 0){
					firstStartTime = System.currentTimeMillis() / 1000;
					cacheUtils.putLong("abtest_first_start_time",firstStartTime);
				}
				LogUtils.d("YFRemoteConfig 初始化打印在线参数首次启动时间:"+firstStartTime);
			}
		} catch (final Exception ex) {
		}

		// Lifecycle callbacks are registered once on the Application, which requires the
		// application context to be an Application.
		YLog.d("YFRemoteConfig" + " cconfig version:" + getVersion() + " 是否使用国内地址:" + isInland);
		if (mActivityLifecycleCallbacksImpl == null) {
			this.mActivityLifecycleCallbacksImpl = new ActivityLifecycleCallbackImpl();
			((Application) paramContext.getApplicationContext())
					.registerActivityLifecycleCallbacks(this.mActivityLifecycleCallbacksImpl);
		}

	}

	/**
	 * Only the started and stopped callbacks do work. The first started activity triggers the
	 * config fetch and the A/B start, each guarded by its flag, so later starts only change the
	 * count.
	 */
	public class ActivityLifecycleCallbackImpl
			implements Application.ActivityLifecycleCallbacks {
		private int activitySize = 0;

		ActivityLifecycleCallbackImpl() {
		}

		public void onActivityCreated(Activity paramActivity, Bundle paramBundle) {
		}

		public void onActivityDestroyed(Activity paramActivity) {
		}

		public void onActivityPaused(Activity paramActivity) {
		}

		public void onActivityResumed(Activity paramActivity) {

		}

		public void onActivitySaveInstanceState(Activity paramActivity, Bundle paramBundle) {
		}

		public void onActivityStarted(Activity paramActivity) {
			++this.activitySize;
			// isCcable is true only after initCofig, so an app that calls only initABTest gets no
			// config fetch from here.
			if (isCcable) {
				if (launch == false) {
					launch = true;
					YLog.d("YFRemoteConfig" + "onActivityStarted 开始请求在线配置");
					getConfig();
				}
			}

			if (abTestEnble) {
				if (launchABTest == false) {
					launchABTest = true;
					ABLog.d("YFRemoteConfig" + "onActivityStarted 开始请求AB测试配置");
					try{
						if (abTestEnble) {
							YFABTest.initABTest(context, abTestConfigChangedListener);
						}
					}
					catch (final Exception ex){
						ABLog.e("YFRemoteConfig" + " YFABTest.initABTest error " + ex.getMessage());
					}

				}

			}


		}

		public void onActivityStopped(Activity paramActivity) {
			--this.activitySize;

			// Clamping keeps the count at zero when a stop arrives without a matching start, for
			// example for an activity started before registration.
			if (this.activitySize < 0) {
				this.activitySize = 0;
			}
		}
	}

	/**
	 * baseInit overwrites this from meta-data the first time it creates the cache. A value set
	 * before that first call does not last; a value set afterwards does.
	 */
	public static void setIsInland(boolean isInlandl) {
		isInland = isInlandl;
	}

	/**
	 * isCcable is set before baseInit, so a second call returns at once. The order matters:
	 * baseInit provides context and cache, then the operation key list is restored, then XML is
	 * staged and the stored remote row applied. Given an Activity, fetching starts now, since its
	 * start callback may already have passed.
	 */
	public void initCofig(Context paramContext) {

		if (isCcable) {
			return;
		}
		isCcable = true;
		baseInit(paramContext);
		//初始化运营参数缓存
		cachkeylist = (ArrayList<String>)cacheUtils.getObject("operation_allkey");
		if (null == cachkeylist){
			cachkeylist = new ArrayList<>();
		}
		YLog.d("YFRemoteConfig [initCofig] 初始化 打印运营参数allkey:"+cachkeylist.toString());
		// 初始化xml默认配置
		initxml(context, xmlid);

		//初始化数据库
		SqlitTableKey tableKeyInSqlite = DBAdapter.getInstance(context).getTableKeyInSqlite();
		// A null row is treated by initSqlite as "no remote data yet".
		YLog.d("YFRemoteConfig" + " 数据库存储的在线配置： " + (tableKeyInSqlite == null ? "null" : "__a："+tableKeyInSqlite.__a+" __c"+tableKeyInSqlite.__c+" __ts"+tableKeyInSqlite.__ts));
		//初始化备份->数据库
		initSqlite(tableKeyInSqlite);

        //监听状态 开始启动获取逻辑
        if (paramContext instanceof Activity) {
            YLog.d("YFRemoteConfig" + " initCofig context instanceof Activity");
            if (this.launch == false) {
                this.launch = true;
                YLog.d("YFRemoteConfig" + "Activity init 开始请求配置");
                getConfig();
            }
        }
	}


	public static class YFRemoteConfigInstance {
		private static final YFRemoteConfig yfRemoteConfig = new YFRemoteConfig();
	}

	/**
	 * 打印映射关系
	 */
	private String toLog(Map<String, Entry> map) {
		StringBuffer value = new StringBuffer();
		if (map != null) {
			for (Map.Entry<String, Entry> entry : map.entrySet()) {
				String k = entry.getKey();
				String v = entry.getValue().toString();
				value.append("\n[K] -> " + k + " ");
				value.append("[V] -> " + v + "\n");
			}
		}
		return value.toString();
	}

	/**
	 * config初始化xml备份
	 */
	private void initxml(Context context, int resourceId) {
		if (null == context) {
			return;
		}
		if (resourceId <= 0) {
			return;
		}

		String key=null,value=null;

		try {
			// Held across the whole parse. Because it is reentrant, calls from activityConfing,
			// which already holds it, do not block.
			readWriteLock.writeLock().lock();
			// 获取映射文件
			XmlResourceParser parser = context.getResources().getXml(resourceId);

			// 获取事件
			int eventType = parser.getEventType();

			String tagName = null;
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlResourceParser.START_TAG:
						tagName = parser.getName();
						break;
					case XmlResourceParser.END_TAG:
						String tag = parser.getName();
						if (tag.equals("entry")) {
							if (key != null && value != null) {

								//正则区分
								if (PATTERN.matcher(key.trim()).matches()) {

									xmlValueMap.put(key, value);

									Entry entry = new Entry();
									entry.key = key;
									entry.value = value;
									xmlentyMap.put(key, entry);
								}
							}
						}
						break;
					case XmlResourceParser.TEXT:
						if ("key".equals(tagName)) {
							key = parser.getText();
						} else if ("value".equals(tagName)) {
							value = parser.getText();
						}
						break;
				}
				// 进入下一个事件
				eventType = parser.next();
			}
			parser.close();

		} catch (final XmlPullParserException ex) {
			ex.printStackTrace();
			YLog.d("YFRemoteConfig" + "[xmlLoad] xml load fail");
		} catch (final IOException ex) {
			ex.printStackTrace();
			YLog.d("YFRemoteConfig" + "[xmlLoad] xml load fail");
		}finally {
			readWriteLock.writeLock().unlock();
		}

	}

	/**
	 * Inserts one row into table "__cc" inside a transaction. It returns true only when insert
	 * gave a row id other than -1 and endTransaction did not throw; any Throwable otherwise yields
	 * false. The adapter is closed on every path.
	 */
	private boolean insterConfigtoDb(String data, String __ts, String __a) {
		boolean inserted = false;
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		try {
			dbAdapter.getWritableDatabase();
			dbAdapter.database.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("__ts", __ts);
			cv.put("__c", data);
			cv.put("__a", __a);
			YLog.d("YFRemoteConfig" + "[DbManager] insert timeStamp: "
					+ __ts + " content: " + data + " active: " + __a);
			inserted = dbAdapter.database.insert("__cc", null, cv) != -1;
			// Without this mark, endTransaction rolls back instead of committing.
			dbAdapter.database.setTransactionSuccessful();
		} catch (SQLiteDatabaseCorruptException e) {
			YLog.d("YFRemoteConfig" + "[DbManager] insert failed");
		} catch (Throwable e) {
		} finally {
			try {
				if (null != dbAdapter.database) {
					dbAdapter.database.endTransaction();
				}
			} catch (Throwable e) {
				inserted = false;
			}
			dbAdapter.close();
		}
		return inserted;
	}

	/**
	 * 初始化备份
	 */
	private void initSqlite(SqlitTableKey sqlitTableKey) {
		YLog.d("YFRemoteConfig"+"初始化数据库操作");
		if (null == sqlitTableKey) {
			//远程数据为空 加载本地默认xml配置
			try {
				YLog.d("YFRemoteConfig"+"远程数据为空，加载本地xml默认配置");
				readWriteLock.writeLock().lock();
				activeEntryMap.clear();
				activeEntryMap.putAll(xmlentyMap);
				// Clearing the staging map makes the next activation start from a fresh initxml
				// pass.
				xmlentyMap.clear();
				YLog.d("YFRemoteConfig" + "[active] new __ts active success ii");
			} catch (final Exception ex) {
			} finally {
				readWriteLock.writeLock().unlock();
			}
			return;
		}
		String content = sqlitTableKey.__c;
		try {


			readWriteLock.writeLock().lock();

			//若远程数据为空，取消流程
			if (TextUtils.isEmpty(content)) {

			} else {
				JSONArray jsonArray = new JSONArray(content);
				int count = jsonArray.length();
				for (int i = 0; i < count; i++) {
					JSONObject itemObject = new JSONObject(
							jsonArray.getString(i));
					try {
						String key = "";
						Entry entry = new Entry();
						if (itemObject.has("k")){
							key = itemObject.getString("k");
							entry.key = key;
						}
						if (itemObject.has("v")){
							entry.value = itemObject.getString("v");
						}
						if (itemObject.has("t")){
							entry.type = itemObject.getString("t");
						}
						if (itemObject.has("e")){
							entry.entry = itemObject.getString("e");
						}
						if (itemObject.has("g")){
							entry.g_name = itemObject.getString("g");
						}



						if (!TextUtils.isEmpty(key)){
							xmlentyMap.put(itemObject.getString("k"), entry);
						}
					} catch (final Exception ex) {
						YLog.d("YFRemoteConfig" + "[active] new __ts active false");
					}
				}
			}
			YLog.d("YFRemoteConfig"+"xml默认配置与在线参数合并后的配置:" + toLog(xmlentyMap));
			activeEntryMap.clear();
			activeEntryMap.putAll(xmlentyMap);
			xmlentyMap.clear();
			YLog.d("YFRemoteConfig" + "[active] new __ts active success i");
		} catch (final Exception ex) {
			YLog.d("YFRemoteConfig" + "[active] new __ts active false");
		} finally {
			readWriteLock.writeLock().unlock();
		}

	}

	/**
	 * config初始化xml备份
	 */
	public synchronized void setDefaults(int resourceId) {
		xmlid = resourceId;
	}

	/**
	 * Picks the timer's first delay. reqFrequency is in minutes, and values of 10 or less become
	 * 10. Example: last success at 1000 s with 30 minutes gives 1000+1800 = 2800. At 2000 the
	 * timer waits the full four hours, not the remaining 800 s; at 3000 it fires at once. Debug
	 * mode always fires at once.
	 */
	private void getConfig() {
		boolean isRequest = false;

		try {

			//获取到成功请求后的时间
			long reqSucessTime = cacheUtils.getLong("cconfig_sp_request_sucesstime",0);
			//获取到间隔时间 分钟 最少10分钟
			long reqFrequency = cacheUtils.getLong("cconfig_sp_reqfrequency",0);

			if (reqFrequency <= 10){
				reqFrequency = 10;
			}
			YLog.d("YFRemoteConfig" + "当前服务器设置的请求间隔频率:"+reqFrequency+"分钟 上一次请求在线配置成功的时间："+reqSucessTime);

			long historyTime = reqSucessTime + reqFrequency * 60;
			long currTime = System.currentTimeMillis() / 1000;
			boolean inInterval = currTime < historyTime;
			YLog.d("YFRemoteConfig[imprint] 下一次在线参数可以请求的时"
					+ "间 requestime: " + historyTime + " currentime:" + currTime+" 当前时间是否小于下次能够请求时间："+(inInterval));

			if (cacheUtils.getLong("cconfig_sp_request_debug",0) == 1){
				YLog.d("YFRemoteConfig"+"当前测试模式，不控制频率，直接请求");
			} else {
				isRequest = inInterval;
			}

			if (isRequest) {
				YLog.d("YFRemoteConfig[imprint] 不能请求在线配置，还在间隔时间内"
						+ " 还需："+(historyTime - currTime)+"秒 请求");
				startTimer(DELAY_TIME);

			} else {
				YLog.d("YFRemoteConfig[imprint] 立刻开始请求在线配置");
				startTimer(0);
			}

		}catch (Exception e){
			e.printStackTrace();
			YLog.d("YFRemoteConfig[imprint] fail" + e.getMessage());
		}


	}


	/**
	 * Cancels any previous timer and schedules a new task. The first run comes after delayed
	 * seconds, then one every four hours. Each run posts device fields plus the stored version,
	 * last updateTime and SDK version. A 200 reply goes to remoteConfigSucess, which restarts the
	 * timer; anything else retries in ten minutes.
	 */
	private void startTimer(long delayed) {
		stopTimer();
		this.timer = new Timer();
		this.task = new TimerTask() {
			public void run() {

				YLog.d("YFRemoteConfig" + "定时任务执行：" + System.currentTimeMillis());

				final String url;
				if (isInland) {
					url = HttpUtil.feach_url_inland;
				}else {
					url = HttpUtil.feach_url;
				}

				JSONObject configField = ParmUtils.getCofigField(context.getApplicationContext());

				try{
					SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPreferences(context.getApplicationContext());
					// These are the values last stored by setVersionToSp and isGetConfig, or 0
					// when none is stored.
					long version = sharedPreferences.getLong("cconfig_sp_last_version",0);
					long before_update_time = sharedPreferences.getLong("cconfig_sp_last_request_time",0);
					configField.put("version",version);
					configField.put("before_update_time",before_update_time);
					configField.put("config_version",getVersion());
				}catch (Exception e){
					YLog.d("YFRemoteConfig" + "[imprint]" + " get version time fail" + e.getMessage());
				}

				YLog.d("YFRemoteConfig" + "[imprint]" + " 在线参数请求地址:" + url);
				YLog.d("YFRemoteConfig"+"在线参数请求参数：\n"+JSONUtils.formatJson(configField.toString()));

				HttpUtil.post(url, null, configField.toString(), false, new HttpUtil.CallBack() {
					@Override
					public void onSuccess(HttpUtil.Response response) {
						YLog.d("YFRemoteConfig request config onSuccess code："+response.responseCode);;
						if (response.responseCode != 200) {
							restartTimer(fail);
						} else {
							String responData = HttpUtil.decodeData(response.responseContent);
							YLog.d("YFRemoteConfig request config onSuccess respse："+responData);
							remoteConfigSucess(responData);
						}
					}

					@Override
					public void onError(HttpUtil.Response response) {
						YLog.d("YFRemoteConfig" + "[imprint] fail:" + response.errorMessage+" code:"+response.responseCode+" "+response.responseContent);
						restartTimer(fail);
					}
				});
			}
		};
		YLog.d("YFRemoteConfig定时器启动，默认间隔4小时 首次执行延迟时间："+delayed+" 秒");
		// Seconds are converted to milliseconds: 0 runs at once, and 600 becomes 600000 ms.
		this.timer.schedule(this.task, delayed * 1000L, DELAY_TIME * 1000);
	}

	/**
	 * Only message code 3 is handled, and activityConfing does nothing when active is false.
	 */
	public void handlerMessageThree(int messagecode, boolean active) {
		if (messagecode == 3) {
			activityConfing(active);
		}
	}


	public void handlerMessageTwo(int messagecode, String response, String requestData) {
		YLog.d("YFRemoteConfig" + " handlerMessage messagecode: " + messagecode + " response: " + response + " requestData: " + requestData);
		if (messagecode == 2) {
			abtestSucess(response, requestData);
		}
	}


	/**
	 * Saves the request data only when both the response and the request are non-empty. The
	 * response body itself is not kept.
	 */
	private void abtestSucess(String response, String requestData) {
		YLog.d("YFRemoteConfig messagecode == 2 ");

		try {
			readWriteLock.writeLock().lock();
			if (TextUtils.isEmpty(response)) {
				return;
			}
			if (TextUtils.isEmpty(requestData)) {
				return;
			}

			SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPreferences(context);
			if (null != sharedPreferences){
				SharedPreferences.Editor e = sharedPreferences.edit();
				e.putString("abtest_sp_last_request_data", requestData);
				e.commit();
			}
		} catch (final Exception ex) {

		}finally {
			readWriteLock.writeLock().unlock();
		}


	}

	/**
	 * Returns false for 0 or for a version equal to the stored one, and true after writing a new
	 * value.
	 */
	private boolean setVersionToSp(long version) {
		SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPreferences(context);
		if (version == 0 || null == sharedPreferences) {
			return false;
		}

		long storedVersion = sharedPreferences.getLong("cconfig_sp_last_version", 0);
		if (storedVersion != 0 && version == storedVersion) {
			return false;
		}

		SharedPreferences.Editor e = sharedPreferences.edit();
		YLog.d("YFRemoteConfig[imprint]--save version :" + version);
		e.putLong("cconfig_sp_last_version", version);
		e.commit();
		return true;

	}

	/**
	 * Any nonzero value other than the stored one counts as new, even an older one. Example:
	 * stored 100, then 100 gives false; 120 stores 120 and gives true; 0 gives false and stores
	 * nothing.
	 */
	private boolean isGetConfig(long newTimeStamp) {
		SharedPreferences sharedPreferences = SharedPreferencesUtils.getSharedPreferences(context);
		if (newTimeStamp == 0 || null == sharedPreferences) {
			return false;
		}

		long oldTimeStamp = sharedPreferences.getLong("cconfig_sp_last_request_time", 0);
		if (oldTimeStamp != 0 && newTimeStamp == oldTimeStamp) {
			YLog.d("YFRemoteConfig[imprint] newTimeStamp.equals(oldTimeStamp)");
			return false;
		}

		SharedPreferences.Editor e = sharedPreferences.edit();
		e.putLong("cconfig_sp_last_request_time", newTimeStamp);
		e.commit();
		return true;

	}

	/**
	 * Needs initCofig and a context. It runs RunnableActivityData on the caller's thread, and its
	 * exceptions are swallowed.
	 */
	public void activeFetchConfig() {
		if (!isCcable) {
			YLog.d("YFRemoteConfig" + "remote __ts disable");
			return;
		}

		if (null == context) {
			YLog.d("YFRemoteConfig" + "UMRemoteConfig did not init");
            return;
        }
		try {

            RunnableActivityData runnable = new RunnableActivityData(context);
            runnable.run();

		} catch (final Exception ex) {

		}

	}

	/**
	 * Holding the write lock across the XML reload and the database overlay makes them one step,
	 * so readers see either the old map or the new one. The listener hears of it only when both
	 * the settings and the listener are set.
	 */
	private void activityConfing(Boolean active) {

		try {
			readWriteLock.writeLock().lock();
			if (active) {
				initxml(context, xmlid);
				initSqlite(DBAdapter.getInstance(context).getTableKeyInSqlite());
				YLog.d("YFRemoteConfig"+"active new __ts success");
				if (null != remoteConfigSettings){
					if (null != configStatusChangedListener){
						configStatusChangedListener.onActiveComplete();
					}
				}
			}
		} catch (final Exception ex) {

		} finally {
			readWriteLock.writeLock().unlock();
		}


	}

	/**
	 * 重新启动定时
	 */
	private void restartTimer(long delay){
		YLog.d("YFRemoteConfig定重新启动定时器 延迟："+delay+" 秒后执行");
		startTimer(delay);
	}

	/**
	 * The cancelled timer stays referenced until startTimer replaces it.
	 */
	private void stopTimer() {
		if (null != timer) {
			timer.cancel();
			YLog.d("YFRemoteConfig定时器已停止");
		}
	}

	private boolean isHttpOrHttps(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	/**
	 * 这个拉取本地配置 是一种阻塞操作
	 */
	public String getConfigValue(String key) {
		String value = null;
		if (!isCcable) {
			YLog.d("YFRemoteConfig" + "remote __ts disable");
			return value;
		}

		if (null == context) {
			YLog.d("YFRemoteConfig" + "UMRemoteConfig did not init");
            return value;
        }
		try {

			readWriteLock.readLock().lock();
			Entry entry = activeEntryMap.get(key);
			if (entry != null) {
				value = entry.value;
			}

		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			readWriteLock.readLock().unlock();
		}

        return value;
    }

	/**
	 * 获取config全部Key值
	 */
	public List<String> getAllConfigKey() {
		List<String> list = new ArrayList<String>();
		try {
			readWriteLock.readLock().lock();
			if (activeEntryMap != null && activeEntryMap.size() > 0) {
				for (String k : activeEntryMap.keySet()) {
					list.add(k);
				}
			}
		} finally {
			readWriteLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * 获取运营参数key值列表
	 */
	public List<String> getAllOptConfigKey(){
		return cachkeylist;
	}

	/**
	 * Reads the prefixed cache entry. It returns null without a context, and "" for a key dropped
	 * by the last update.
	 */
	public String getOptConfigValue(String key) {
		if (null == context) {
			return null;
		}
		String value = null;
		readWriteLockope.writeLock().lock();
		try {
			if (cacheUtils != null){
				value = cacheUtils.getString(opeKey + key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			readWriteLockope.writeLock().unlock();
		}




		return value;
	}

	/**
	 * Delegates without checking abTestEnble.
	 */
	public <T> void fastFetchABTest(String key, T defaultValue, OnABTestReceivedData<T> callBack) {
		YFABTest.shareInstance().fastFetchABTest(key, defaultValue, callBack);
	}

	public void fastFetchABTest(String key, String defaultValue, OnABTestReceivedData<String> callBack){
		YFABTest.shareInstance().fastFetchABTest(key, defaultValue, callBack);
	}

	/**
	 * Returns the given default while A/B testing has not been enabled.
	 */
	public <T> T getABTestValue(String key, T defaultValue) {
		if (abTestEnble == true) {
			return YFABTest.shareInstance().getABTestValue(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	/**
	 * 获取ABTest映射值
	 */
	public String getABTestValue(String key) {
		if (abTestEnble == true) {
			return YFABTest.shareInstance().getABTestValue(key);
		} else {
			return null;
		}
	}

	/**
	 * 获取实验路径
	 */
	public String getExperimentPath(String key) {
		if (abTestEnble == true) {
			return YFABTest.shareInstance().getExperimentPath(key);
		} else {
			return null;
		}
	}


	/**
	 * Null is ignored, so getCustomProps always returns an object.
	 */
	public void setCustomProps(JSONObject jsonObject) {
		if (jsonObject != null) {
			custom_props = jsonObject;
		}
	}

	public JSONObject getCustomProps() {
		return custom_props;
	}


	/**
	 * Runs once, and sets the flag before baseInit. Given an Activity, A/B setup starts now;
	 * otherwise it starts on the first onActivityStarted. Either way it uses the listener set by
	 * then.
	 */
	public void initABTest(Context paramContext) {
		if (abTestEnble == true) {
			return;
		}
		abTestEnble = true;

		baseInit(paramContext);

		if (paramContext instanceof Activity) {
			ABLog.d("YFRemoteConfig" + "initABTest context instanceof Activity");
			if (launchABTest == false) {
				launchABTest = true;
				ABLog.d("YFRemoteConfig" + "Activity 开始请求AB测试配置");
				try{
					if (abTestEnble) {
						YFABTest.initABTest(paramContext, abTestConfigChangedListener);
					} else {
						ABLog.d("YFRemoteConfig"+" 当前abTest未打开");
					}
				}
				catch (final Exception ex){
					ABLog.e("YFRemoteConfig" + " YFABTest.initABTest error " + ex.getMessage());
				}

			}

		}
	}

	public synchronized void setConfigSettings(RemoteConfigSettings remoteConfigSettings){
		if (null != remoteConfigSettings){
			this.remoteConfigSettings = remoteConfigSettings;
		}
	}

	public synchronized void setOnNewConfigfecthed(ConfigStatusChangedListener configStatusChangedListener){
		if (null != configStatusChangedListener){
			this.configStatusChangedListener = configStatusChangedListener;
		}
	}

	public synchronized void setABTestOnNewConfigfecthed(ABTestConfigChangedListener abTestConfigChangedListener){
		if (null != abTestConfigChangedListener){
			this.abTestConfigChangedListener = abTestConfigChangedListener;
		}
	}

	/**
	 * Unlike the other setters, this one accepts null, which stops operation update notifications.
	 */
	public synchronized void setOptConfigChangedListener(OptConfigChangedListener optConfigChangedListener){
		this.optConfigChangedListener = optConfigChangedListener;
	}


}
