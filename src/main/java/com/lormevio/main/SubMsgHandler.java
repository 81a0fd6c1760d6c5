/*
 * Prints each handled message as the subscription's UUID followed by the message content decoded
 * as UTF-8.
 */
package com.lormevio.main;

import com.lormevio.onemq.Subscription;
import com.lormevio.onemq.SubscriptionHandler;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

class SubMsgHandler implements SubscriptionHandler {
    @Override
    public void handleSubscription(Subscription sub, ShotgunOuterClass.Message msg) {
        System.out.println(sub.getUUID() + " : " + msg.getContent().toStringUtf8());
    }
}
