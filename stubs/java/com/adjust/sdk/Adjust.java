package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Adjust SDK: each tracked ad revenue is kept in order in
 * {@link #trackedAdRevenues} instead of being sent.
 */
public class Adjust {
    public static final List<AdjustAdRevenue> trackedAdRevenues = new ArrayList<>();

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        trackedAdRevenues.add(adRevenue);
    }
}
