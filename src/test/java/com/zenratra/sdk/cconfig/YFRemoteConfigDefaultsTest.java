/*
 * Checks how config values are filled at init. Defaults come from an XML resource. A config row
 * already stored in the database replaces the XML value of its own key, while the other keys keep
 * theirs.
 */
package com.zenratra.sdk.cconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.norrivex.vegas.resort.casino.tycoon.empire.slot.R;
import com.zenratra.sdk.cconfig.db.DBAdapter;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YFRemoteConfigDefaultsTest extends RemoteConfigTestSupport {

    @Test
    public void xmlDefaultsAreActiveAfterInit() {
        config.setDefaults(R.xml.remote_config_defaults);
        config.initCofig(RuntimeEnvironment.getApplication());

        assertEquals("1000", config.getConfigValue("daily_bonus_coins"));
        assertEquals("false", config.getConfigValue("shop_sale_enabled"));
        // A key outside the three default keys reads as null, not as an empty string.
        assertNull(config.getConfigValue("lobby-theme"));
        assertEquals(new HashSet<>(Arrays.asList("daily_bonus_coins", "interstitial_interval_seconds", "shop_sale_enabled")),
                new HashSet<>(config.getAllConfigKey()));
    }

    @Test
    public void storedConfigOverridesTheXmlValueOfItsKey() {
        ContentValues row = new ContentValues();
        row.put("__ts", "1700000000");
        row.put("__c", "[{\"k\":\"daily_bonus_coins\",\"v\":\"2500\",\"t\":\"number\"}]");
        row.put("__a", "0");
        // The row is inserted before initCofig, so it is already there when init loads the stored
        // config.
        DBAdapter.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("__cc", null, row);

        config.setDefaults(R.xml.remote_config_defaults);
        config.initCofig(RuntimeEnvironment.getApplication());

        assertEquals("2500", config.getConfigValue("daily_bonus_coins"));
        // interstitial_interval_seconds is not in the stored array, so it still comes from the XML
        // defaults.
        assertEquals("90", config.getConfigValue("interstitial_interval_seconds"));
    }
}
