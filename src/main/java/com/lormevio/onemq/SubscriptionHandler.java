/*
 * Callback given a delivered message together with its subscription.
 */
package com.lormevio.onemq;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

public interface SubscriptionHandler {
    public void handleSubscription(Subscription sub, ShotgunOuterClass.Message msg) throws Exception;
}
