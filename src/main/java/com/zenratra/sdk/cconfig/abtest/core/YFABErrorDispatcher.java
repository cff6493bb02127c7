/*
 * Reports an SDK error only by logging its code and message at error level; nothing is thrown.
 */
package com.zenratra.sdk.cconfig.abtest.core;

import com.zenratra.sdk.cconfig.abtest.entity.YFABErrorEnum;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;

public class YFABErrorDispatcher {
    public static void dispatchSABException(YFABErrorEnum error) {
        ABLog.e("A/B Testing SDK error " + error.getCode() + ": " + error.getMessage());
    }
}
