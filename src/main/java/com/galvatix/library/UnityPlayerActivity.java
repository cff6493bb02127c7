package com.galvatix.library;

import android.os.Bundle;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base activity must be created before the managers receive it.
        super.onCreate(savedInstanceState);

        Helper.Instance().init(this);
        // Saved state is null on first launch.
        AdsManager.Instance().init(this, savedInstanceState);
        AppBillingManager.Instance().init(this);
    }
}
