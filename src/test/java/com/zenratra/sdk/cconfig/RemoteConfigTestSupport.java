/*
 * Gives remote config and A/B test tests a clean start by cancelling the config singleton's timer,
 * resetting its fields through reflection, and clearing the statics and caches of the A/B test
 * classes. JUnit runs GameTestSupport's resetState first, and freshRemoteConfig follows it.
 */
package com.zenratra.sdk.cconfig;

import com.galvatix.library.GameTestSupport;
import com.zenratra.sdk.cconfig.abtest.YFABTest;
import com.zenratra.sdk.cconfig.abtest.core.RequestExperimentTaskRecorderManager;
import com.zenratra.sdk.cconfig.abtest.core.YFABTestApiRequestHelper;
import com.zenratra.sdk.cconfig.abtest.core.YFABTestCacheManager;
import com.zenratra.sdk.cconfig.abtest.store.IStoreManagerFactory;
import com.zenratra.sdk.cconfig.abtest.utils.TaskRunner;
import com.zenratra.sdk.cconfig.db.DBAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.Before;

/** Remote config and A/B tests keep their state in statics and singletons: each test starts afresh. */
public abstract class RemoteConfigTestSupport extends GameTestSupport {
    /**
     * The same singleton is shared by every test, so the reset below is the only thing that
     * isolates them.
     */
    protected final YFRemoteConfig config = YFRemoteConfig.getInstance();

    @Before
    public void freshRemoteConfig() throws Exception {
        Field timer = YFRemoteConfig.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // The timer is cancelled before the loop nulls the field, or its thread could go on
        // running tasks.
        if (timer.get(config) != null) ((Timer) timer.get(config)).cancel();
        for (Field field : YFRemoteConfig.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Final fields are skipped because reflection cannot set them.
            if (Modifier.isFinal(modifiers)) continue;
            field.setAccessible(true);
            // Static fields are reset with a null owner and instance fields on the singleton.
            Object owner = Modifier.isStatic(modifiers) ? null : config;
            if (field.getType() == Map.class) {
                ((Map<?, ?>) field.get(owner)).clear();
            } else if (field.getType() == boolean.class) {
                field.setBoolean(owner, false);
            } else if (field.getType() == int.class) {
                field.setInt(owner, 0);
            } else if (!field.getType().isPrimitive()) {
                field.set(owner, null);
            }
        }
        // Gives the config an empty custom-props object after the loop has cleared its fields.
        config.setCustomProps(new JSONObject());
        resetStatics(DBAdapter.class, "instance");
        resetStatics(YFABTest.class, "sInstance", "yFemoeABTestHelper");
        resetStatics(IStoreManagerFactory.class, "storeManager");
        resetStatics(TaskRunner.class, "backHandler");
        YFABTestApiRequestHelper.isParamRequsting = false;
        YFABTestCacheManager.getInstance().mHashMap.clear();
        YFABTestCacheManager.getInstance().saveFuzzyExperiments(null);
        // Called only to drain pending request tasks; the returned list is discarded.
        RequestExperimentTaskRecorderManager.getInstance().getRequestListAndRemoveTask();
    }
}
