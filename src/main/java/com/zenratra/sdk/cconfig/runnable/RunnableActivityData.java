package com.zenratra.sdk.cconfig.runnable;

import android.content.Context;

import com.zenratra.sdk.cconfig.YFRemoteConfig;

/** Makes the stored config the active one. */
public class RunnableActivityData implements Runnable {

    public RunnableActivityData(Context context) {
        // Activating reads the config's own state; the context is not needed.
    }

    @Override
    public void run() {
        YFRemoteConfig.getInstance().handlerMessageThree(3, true);
    }
}
