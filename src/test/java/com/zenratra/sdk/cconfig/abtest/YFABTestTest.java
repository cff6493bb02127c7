/*
 * Tests the A/B test client against a local ConfigServer whose ablog URL is set before launch.
 * Experiments sit in the disk cache under key_experiment_with_distinct_id, are fetched from the
 * server and merged, and are then read with typed defaults or through fastFetchABTest callbacks.
 * Each callback result, and whether it came on the main looper, goes into shared synchronized
 * lists. Robolectric loopers are idled by hand, so the test drives all timing.
 */
package com.zenratra.sdk.cconfig.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenratra.sdk.cconfig.RemoteConfigTestSupport;
import com.zenratra.sdk.cconfig.abtest.core.YFABTestApiRequestHelper;
import com.zenratra.sdk.cconfig.abtest.core.YFABTestCacheManager;
import com.zenratra.sdk.cconfig.abtest.entity.Experiment;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.TaskRunner;
import com.zenratra.sdk.cconfig.utils.HttpUtil;
import com.zenratra.server.ConfigServer;
import com.zenratra.utils.CacheUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YFABTestTest extends RemoteConfigTestSupport {
    private static final String APP_ID = "slot_app";
    /**
     * NOW is taken once, in seconds like the cache's success time; FUTURE is one day later and
     * keeps an experiment unexpired.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private static final long FUTURE = NOW + 86400;
    private ConfigServer server;
    /**
     * Synchronized because answers can arrive from other threads; the two lists grow together, one
     * entry per answer.
     */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());
    private final List<Boolean> onMainThread = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        server = ConfigServer.start();
        HttpUtil.ablog_url = server.url() + "/abtest/v1/";
        server.app(APP_ID);
        launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds one experiment JSON: path, switch s, expiry time t, and variables p, each a key, type
     * and value triple, with e and v fixed at 1. The tests use s 2 for a running experiment and 1
     * for one switched off.
     */
    private static JSONObject experiment(String path, int onSwitch, long expiry, String[]... params) throws Exception {
        JSONArray variables = new JSONArray();
        for (String[] param : params) {
            variables.put(new JSONObject().put("k", param[0]).put("t", param[1]).put("v", param[2]));
        }
        return new JSONObject().put("path", path).put("s", onSwitch).put("e", 1).put("v", 1).put("t", expiry)
                .put("p", variables);
    }

    private void storeExperiments(JSONObject... experiments) throws Exception {
        // Writes the experiments in the shape the disk cache holds: an object with an experiments
        // array.
        CacheUtils.get(activity).putString("key_experiment_with_distinct_id",
                new JSONObject().put("experiments", new JSONArray(java.util.Arrays.asList(experiments))).toString());
    }

    private void storeRecentSuccess() {
        // A success at NOW with a frequency of 30 puts init inside the request interval, so no
        // request goes out.
        CacheUtils.get(activity).putLong("abtest_sp_request_sucesstime", NOW);
        CacheUtils.get(activity).putLong("abtest_sp_reqfrequency", 30);
    }

    private <T> OnABTestReceivedData<T> recorder() {
        return value -> {
            results.add(value);
            // Records whether the answer ran on the main looper, which the fastFetch tests
            // require.
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        };
    }

    /**
     * Calls idle() between short sleeps so posted answers run, and fails unless exactly the
     * expected number of results arrives within ten seconds.
     */
    private void idleUntilAnswered(int answers) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (results.size() < answers && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(answers, results.size());
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
    }

    /** The server says debug, so every fetch may request; the first request has been answered. */
    private void initAgainstADebugServer() throws Exception {
        server.app(APP_ID).debug = 1;
        CountDownLatch active = new CountDownLatch(1);
        // The first response is awaited, so later fastFetch calls start after init's request has
        // finished.
        config.setABTestOnNewConfigfecthed(active::countDown);
        config.initABTest(activity);
        await(active);
    }

    @Test
    public void experimentsAreRequestedMergedWithTheDiskCacheAndCached() throws Exception {
        storeExperiments(experiment("exp_lobby", 2, FUTURE, new String[]{"lobby_layout", "string", "grid"}));
        server.app(APP_ID).experiments.put(experiment("exp_lobby", 2, FUTURE,
                new String[]{"lobby_layout", "string", "carousel"}, new String[]{"spin_speed", "number", "3"}));
        CountDownLatch active = new CountDownLatch(1);
        config.setABTestOnNewConfigfecthed(active::countDown);
        config.initABTest(activity);
        await(active);

        // The cached grid wins over the server's carousel, while spin_speed, found only on the
        // server, is added: the merge keeps old values and adds new keys.
        assertEquals("grid", config.getABTestValue("lobby_layout", "list"));
        assertEquals(Integer.valueOf(3), config.getABTestValue("spin_speed", 0));
        JSONObject body = new JSONObject(server.requests.get(0)[1]);
        // The request body lists the cached experiment's path under history_test.
        assertEquals("exp_lobby", body.getJSONArray("history_test").getJSONObject(0).getString("path"));
        assertEquals("1.1.0", body.getString("config_version"));
        assertEquals(APP_ID, body.getString("appid"));
        assertTrue(CacheUtils.get(activity).getString("key_experiment_with_distinct_id").contains("spin_speed"));
    }

    @Test
    public void insideTheRequestIntervalNoRequestGoesOut() throws Exception {
        storeRecentSuccess();
        config.initABTest(activity);
        // Runs the background looper's queued tasks; the sleep gives any request time to reach the
        // server before the check.
        shadowOf(TaskRunner.getBackHandler().getLooper()).idle();
        Thread.sleep(300);

        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void valuesAreTypedByTheDefaultAndOnlyLiveExperimentsCount() throws Exception {
        storeRecentSuccess();
        storeExperiments(
                experiment("exp_lobby", 2, FUTURE, new String[]{"lobby_layout", "string", "grid"},
                        new String[]{"spin_speed", "number", "3"}, new String[]{"sound_on", "boolean", "true"},
                        new String[]{"shop_offer", "json", "{\"coins\":500}"}),
                experiment("exp_off", 1, FUTURE, new String[]{"off_key", "string", "x"}),
                experiment("exp_expired", 2, NOW - 60, new String[]{"old_key", "string", "y"}));
        config.initABTest(activity);

        // Each value takes the type of its default: number gives Integer, boolean gives Boolean
        // and json gives a JSONObject.
        assertEquals(Integer.valueOf(3), config.getABTestValue("spin_speed", 0));
        assertEquals(Boolean.TRUE, config.getABTestValue("sound_on", false));
        assertEquals("grid", config.getABTestValue("lobby_layout", "list"));
        assertEquals(500, config.getABTestValue("shop_offer", new JSONObject()).getInt("coins"));
        assertEquals(Integer.valueOf(7), config.getABTestValue("missing", 7));
        // exp_off, with switch 1, and exp_expired, with a past time, are ignored, so their keys
        // give the default.
        assertEquals("d", config.getABTestValue("off_key", "d"));
        assertEquals("d", config.getABTestValue("old_key", "d"));
        // Without a default, a missing key reads as an empty string and a present one as its
        // string value.
        assertEquals("", config.getABTestValue("missing"));
        assertEquals("grid", config.getABTestValue("lobby_layout"));
        // getExperimentPath maps a key to the path of the experiment holding it.
        assertEquals("exp_lobby", config.getExperimentPath("spin_speed"));
    }

    @Test
    public void fastFetchAnswersACachedValueOnTheMainThread() throws Exception {
        storeRecentSuccess();
        storeExperiments(experiment("exp_lobby", 2, FUTURE, new String[]{"lobby_layout", "string", "grid"}));
        config.initABTest(activity);
        // The value is already cached, so the answer needs no request and is posted to the main
        // looper.
        config.fastFetchABTest("lobby_layout", "list", recorder());
        idleUntilAnswered(1);

        assertEquals("grid", results.get(0));
        assertTrue(onMainThread.get(0));
    }

    @Test
    public void fastFetchRequestsAMissingValueAndAnswersOnce() throws Exception {
        initAgainstADebugServer();
        // spin_speed is added on the server after init, so the cache lacks it and fastFetch has to
        // request it.
        server.app(APP_ID).experiments.put(experiment("exp_spin", 2, FUTURE, new String[]{"spin_speed", "number", "4"}));
        config.fastFetchABTest("spin_speed", 0, recorder());
        idleUntilAnswered(1);
        // Idling 31 seconds passes any timeout, which is held to at most 30 seconds; a single
        // result shows that no second answer came from the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertEquals(Collections.singletonList(4), results);
        assertTrue(onMainThread.get(0));
    }

    @Test
    public void fastFetchAnswersTheDefaultWhenTheRequestFails() throws Exception {
        initAgainstADebugServer();
        // With the server stopped, the request fails and the caller gets its default of 9.
        server.stop();
        config.fastFetchABTest("spin_speed", 9, recorder());
        idleUntilAnswered(1);

        assertEquals(Collections.singletonList(9), results);
    }

    @Test
    public void aServerValueThatDoesNotParseAnswersTheWaitingCallerItsDefault() throws Exception {
        server.app(APP_ID).experiments.put(experiment("exp_spin", 2, FUTURE, new String[]{"spin_speed", "number", "fast"}));
        // Pausing the background looper holds init's work until fastFetch has registered its
        // caller, so the unparsable number fast reaches a waiting caller, who gets the default 5.
        shadowOf(TaskRunner.getBackHandler().getLooper()).pause();
        config.initABTest(activity);
        config.fastFetchABTest("spin_speed", 5, recorder());
        shadowOf(TaskRunner.getBackHandler().getLooper()).unPause();
        idleUntilAnswered(1);

        assertEquals(Collections.singletonList(5), results);
    }

    @Test
    public void fastFetchTimeoutIsHeldToOneToThirtySeconds() throws Exception {
        initAgainstADebugServer();
        // With isParamRequsting set to true, the callers below are answered only by their timeout.
        // A 500 ms timeout comes out as 1000 ms, with nothing at 999 and the default 1 at 1000,
        // and a 45000 ms timeout comes out as 30000 ms.
        YFABTestApiRequestHelper.isParamRequsting = true;
        YFABTest.shareInstance().fastFetchABTest("spin_speed", 1, 500, recorder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Collections.singletonList(1), results);

        YFABTest.shareInstance().fastFetchABTest("spin_speed", 2, 45000, recorder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29999));
        assertEquals(1, results.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, results.get(1));
    }

    @Test
    public void mergeKeepsOldValuesAddsNewOnesAndDropsWhatTheServerDropped() throws Exception {
        IStoreManagerFactory.initStoreManager(RuntimeEnvironment.getApplication());
        YFABTestCacheManager cache = YFABTestCacheManager.getInstance();
        String old = new JSONObject().put("experiments", new JSONArray()
                .put(experiment("exp_kept", 2, FUTURE, new String[]{"a", "string", "old"}))
                .put(experiment("exp_dropped", 2, FUTURE, new String[]{"b", "string", "old"}))
                .put(experiment("exp_expired", 2, NOW - 60, new String[]{"c", "string", "old"}))).toString();
        JSONObject kept = experiment("exp_kept", 1, FUTURE + 10, new String[]{"a", "string", "new"},
                new String[]{"d", "string", "new"});
        String fresh = new JSONObject().put("experiments", new JSONArray().put(kept)
                .put(experiment("exp_expired", 2, FUTURE, new String[]{"c", "string", "new"}))
                .put(experiment("exp_added", 2, FUTURE, new String[]{"e", "string", "new"}))).toString();

        Map<String, Experiment> merged = cache.mergeExperiments(cache.jsonArrayToMap(fresh), cache.jsonArrayToMap(old));

        // exp_dropped, absent from the fresh map, is gone from the result.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("exp_kept", "exp_expired", "exp_added")), merged.keySet());
        Experiment mergedKept = merged.get("exp_kept");
        // For a kept experiment, old variable values win (a stays old), new keys are added (d),
        // and the switch and time come from the fresh copy.
        assertEquals("old", mergedKept.variables.get("a").value);
        assertEquals("new", mergedKept.variables.get("d").value);
        assertEquals(1, mergedKept.experimentSwitch);
        assertEquals(FUTURE + 10, mergedKept.experimentTime);
        // exp_expired had expired on disk, so its fresh value is taken instead of the old one.
        assertEquals("new", merged.get("exp_expired").variables.get("c").value);
        // A null old map gives the fresh experiments.
        assertTrue(cache.mergeExperiments(cache.jsonArrayToMap(fresh), null).containsKey("exp_added"));
        IStoreManagerFactory.getStoreManager().putString("key_experiment_with_distinct_id", old);
        // With the old data stored and an empty string passed, the merged load is expected to be
        // empty.
        assertTrue(cache.merageExperimentAndLoadCache("").isEmpty());
    }
}
