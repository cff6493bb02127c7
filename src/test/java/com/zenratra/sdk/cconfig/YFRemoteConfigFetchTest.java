/*
 * Drives the remote config against a local ConfigServer. Setup points HttpUtil's fetch and
 * operation URLs at the server, launches, and sets the XML defaults and a listener. Each test then
 * checks when fetched values are stored or applied, what a request carries, how a failed or
 * repeated reply is handled, how the request interval holds requests back, and how operation
 * parameters follow their version. The latches and the counter belong to each test instance, so a
 * test sees only its own callbacks.
 */
package com.zenratra.sdk.cconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrivex.vegas.resort.casino.tycoon.empire.slot.R;
import com.zenratra.sdk.cconfig.db.DBAdapter;
import com.zenratra.sdk.cconfig.entry.SqlitTableKey;
import com.zenratra.sdk.cconfig.listener.ConfigStatusChangedListener;
import com.zenratra.sdk.cconfig.utils.HttpUtil;
import com.zenratra.server.ConfigServer;
import com.zenratra.utils.CacheUtils;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YFRemoteConfigFetchTest extends RemoteConfigTestSupport {
    private static final String APP_ID = "slot_app";
    private ConfigServer server;
    /**
     * Each latch starts at one and is counted down by onFetchComplete or onActiveComplete, so a
     * test waits only for the first callback of that kind.
     */
    private final CountDownLatch fetched = new CountDownLatch(1);
    private final CountDownLatch activated = new CountDownLatch(1);
    private final AtomicInteger fetches = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = ConfigServer.start();
        // The URLs are static fields set before launch and initCofig, so every request the test
        // makes reaches this server.
        HttpUtil.feach_url = server.url() + "/param/v1/";
        HttpUtil.optet_url = server.url();
        launch();
        config.setDefaults(R.xml.remote_config_defaults);
        config.setOnNewConfigfecthed(new ConfigStatusChangedListener() {
            @Override
            public void onFetchComplete() {
                fetches.incrementAndGet();
                fetched.countDown();
            }

            @Override
            public void onActiveComplete() {
                activated.countDown();
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Serves one parameter, daily_bonus_coins, with the given value and update time; the returned
     * App lets a test change operation data later.
     */
    private ConfigServer.App serve(long updateTime, String dailyBonus) throws Exception {
        ConfigServer.App app = server.app(APP_ID);
        app.updateTime = updateTime;
        app.data = new JSONArray().put(new JSONObject().put("k", "daily_bonus_coins").put("v", dailyBonus)
                .put("t", "number").put("e", "").put("g", "economy"));
        return app;
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
    }

    private String storedConfig() {
        SqlitTableKey row = DBAdapter.getInstance(activity).getTableKeyInSqlite();
        // Joins the stored update time and the config JSON with a space, for example 1700000000
        // [{...}], and gives null when no row is stored.
        return row == null ? null : row.__ts + " " + row.__c;
    }

    @Test
    public void fetchedConfigWaitsForActiveFetchConfig() throws Exception {
        serve(1700000000L, "5000");
        // With auto update off, a fetched config is stored but not yet applied.
        config.setConfigSettings(new RemoteConfigSettings(false));
        config.initCofig(activity);
        await(fetched);

        assertTrue(storedConfig().startsWith("1700000000 [{"));
        // The stored row already holds 5000, yet reads keep the XML default 1000 until
        // activeFetchConfig runs.
        assertEquals("1000", config.getConfigValue("daily_bonus_coins"));
        config.activeFetchConfig();
        // The count is checked right after the call without waiting, so onActiveComplete is
        // expected during activeFetchConfig itself.
        assertEquals(0, activated.getCount());
        assertEquals("5000", config.getConfigValue("daily_bonus_coins"));
        assertEquals("90", config.getConfigValue("interstitial_interval_seconds"));
    }

    @Test
    public void autoUpdateActivatesAtOnce() throws Exception {
        serve(1700000000L, "5000");
        config.setConfigSettings(new RemoteConfigSettings(true));
        config.initCofig(activity);
        await(activated);

        assertEquals("5000", config.getConfigValue("daily_bonus_coins"));
        // With auto update on, the value is applied directly and onFetchComplete is expected never
        // to fire.
        assertEquals(0, fetches.get());
    }

    @Test
    public void requestCarriesTheAppDeviceAndCustomProps() throws Exception {
        serve(1700000000L, "5000");
        config.setConfigSettings(new RemoteConfigSettings(false));
        config.setCustomProps(new JSONObject().put("vip_level", 3));
        // The default locale changes before initCofig; the assertion below expects the region, tw,
        // rather than the language zh to be sent as __language.
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
        config.initCofig(activity);
        await(fetched);

        // Each recorded request holds a path at index 0 and a body at index 1; this is the body of
        // the first request.
        JSONObject body = new JSONObject(server.requests.get(0)[1]);
        assertEquals(APP_ID, body.getString("appid"));
        assertEquals("google_play", body.getString("__store"));
        assertEquals(activity.getPackageName(), body.getString("__pkg_name"));
        assertEquals("0.82", body.getString("__current_version"));
        assertTrue(body.has("__device_model"));
        assertEquals(3, body.getJSONObject("custom_props").getInt("vip_level"));
        assertEquals("tw", body.getString("__language"));
    }

    @Test
    public void aServerErrorKeepsItsStatusAndBody() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back through getAddress; this
        // server answers every path with 500 and the text busy.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            byte[] busy = "busy".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, busy.length);
            exchange.getResponseBody().write(busy);
            exchange.close();
        });
        failing.start();
        BlockingQueue<HttpUtil.Response> errors = new LinkedBlockingQueue<>();
        HttpUtil.post("http://127.0.0.1:" + failing.getAddress().getPort() + "/param/v1/", null, "{}", false,
                new HttpUtil.CallBack() {
                    @Override
                    public void onSuccess(HttpUtil.Response response) {
                    }

                    @Override
                    public void onError(HttpUtil.Response response) {
                        errors.add(response);
                    }
                });
        HttpUtil.Response error = errors.poll(10, TimeUnit.SECONDS);
        failing.stop(0);

        assertEquals(500, error.responseCode);
        assertEquals("busy", error.responseContent);
    }

    @Test
    public void aReplyWithTheSameUpdateTimeInsertsNothing() throws Exception {
        serve(1700000000L, "5000");
        config.setConfigSettings(new RemoteConfigSettings(false));
        config.initCofig(activity);
        await(fetched);
        String stored = storedConfig();

        // Replays a reply with the same updateTime but a different value; the stored row and the
        // fetch count must stay as the first fetch left them.
        config.remoteConfigSucess(new JSONObject().put("updateTime", 1700000000L)
                .put("data", "[{\"k\":\"daily_bonus_coins\",\"v\":\"7000\"}]").toString());
        assertEquals(stored, storedConfig());
        assertEquals(1, fetches.get());
    }

    @Test
    public void aFailedRequestChangesNothing() throws Exception {
        config.setConfigSettings(new RemoteConfigSettings(true));
        // timer is private, so it is read through reflection; the loop below polls for up to ten
        // seconds until the field holds a new object.
        Field timer = YFRemoteConfig.class.getDeclaredField("timer");
        timer.setAccessible(true);
        config.initCofig(activity);
        Object firstTimer = timer.get(config);
        long deadline = System.currentTimeMillis() + 10000;
        // serve() is not called in this test, so the server has no app configured; the test takes
        // the timer's replacement as the sign that the request has finished.
        while (timer.get(config) == firstTimer && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        // Exactly one request went out, nothing was stored and the XML default 1000 still applies.
        assertEquals(1, server.requests.size());
        assertTrue(timer.get(config) != firstTimer);
        assertNull(storedConfig());
        assertEquals("1000", config.getConfigValue("daily_bonus_coins"));
    }

    private void storeRecentSuccess(long serverDebugFlag) {
        CacheUtils cache = CacheUtils.get(activity);
        // Records a success just now, in seconds like currentTimeMillis / 1000, with a request
        // frequency of 30, so initCofig starts inside the interval.
        cache.putLong("cconfig_sp_request_sucesstime", System.currentTimeMillis() / 1000);
        cache.putLong("cconfig_sp_reqfrequency", 30);
        cache.putLong("cconfig_sp_request_debug", serverDebugFlag);
    }

    @Test
    public void aRecentSuccessWaitsForTheRequestInterval() throws Exception {
        serve(1700000000L, "5000");
        storeRecentSuccess(0);
        config.setConfigSettings(new RemoteConfigSettings(false));
        config.initCofig(activity);

        // Half a second with no fetch and no request at all shows that the interval held the
        // request back.
        assertFalse(fetched.await(500, TimeUnit.MILLISECONDS));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void theServersDebugFlagSkipsTheRequestInterval() throws Exception {
        serve(1700000000L, "5000");
        storeRecentSuccess(1);
        config.setConfigSettings(new RemoteConfigSettings(false));
        config.initCofig(activity);

        await(fetched);
    }

    private List<String> zipRequests() {
        List<String> paths = new ArrayList<>();
        for (String[] request : new ArrayList<>(server.requests)) {
            if (request[0].endsWith(".zip")) paths.add(request[0]);
        }
        return paths;
    }

    private void replyWithOperationVersion(long optVersion) throws Exception {
        // A reply with only the update time, an operation version and the URL to load operation
        // data from.
        config.remoteConfigSucess(new JSONObject().put("updateTime", 1700000000L).put("optVersion", optVersion)
                .put("optUrl", server.url()).toString());
    }

    @Test
    public void operationParametersFollowTheirVersion() throws Exception {
        ConfigServer.App app = serve(1700000000L, "5000");
        app.optVersion = 3;
        // Version 3 has two operation keys; the opt listener signals when their data is applied.
        app.operationData = new JSONArray("[{\"k\":\"banner_text\",\"v\":\"Big win\"},{\"k\":\"event_id\",\"v\":\"xmas\"}]");
        BlockingQueue<String> optActivated = new LinkedBlockingQueue<>();
        config.setOptConfigChangedListener(() -> optActivated.add("active"));
        config.setConfigSettings(new RemoteConfigSettings(false));
        config.initCofig(activity);
        assertNotNull(optActivated.poll(10, TimeUnit.SECONDS));
        assertEquals("Big win", config.getOptConfigValue("banner_text"));
        // The keys are compared as a list, so they must keep the order the server sent them in.
        assertEquals(Arrays.asList("banner_text", "event_id"), config.getAllOptConfigKey());

        app.optVersion = 4;
        app.operationData = new JSONArray("[{\"k\":\"banner_text\",\"v\":\"Bigger win\"}]");
        replyWithOperationVersion(4);
        assertNotNull(optActivated.poll(10, TimeUnit.SECONDS));
        assertEquals("Bigger win", config.getOptConfigValue("banner_text"));
        // event_id, absent from version 4, now reads as an empty string rather than its version 3
        // value.
        assertEquals("", config.getOptConfigValue("event_id"));

        // Repeating version 4 must not fetch again, while version 5 does, so exactly one zip is
        // requested for each of versions 3, 4 and 5.
        replyWithOperationVersion(4);
        app.optVersion = 5;
        replyWithOperationVersion(5);
        assertNotNull(optActivated.poll(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("/slot_app/1/3.zip", "/slot_app/1/4.zip", "/slot_app/1/5.zip"), zipRequests());
    }
}
