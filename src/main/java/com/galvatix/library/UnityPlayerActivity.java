/*
 * Extends the Unity player activity so that, on creation, it starts the helper, ads and billing
 * singletons.
 */
package com.galvatix.library;

import android.os.Bundle;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this super call, which runs before the singletons receive the activity.
        super.onCreate(savedInstanceState);

        Helper.Instance().init(this);
        AdsManager.Instance().initAds();
        AppBillingManager.Instance().onActivityAvailable(this);
    }
}
