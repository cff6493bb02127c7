package com.applovin.mediation;

/** Stand-in for AppLovin MAX (an ad service, not rebuilt here): the reward a user earned. */
public interface MaxReward {
}
