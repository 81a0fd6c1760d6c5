/*
 * Prints the subscription's subject before the UTF-8 content, so one handler shared by several
 * subscriptions shows which subject delivered a message.
 */
package com.lormevio.main;

import com.lormevio.onemq.Subscription;
import com.lormevio.onemq.SubscriptionHandler;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

class SubMsgHandlerMult implements SubscriptionHandler {
    @Override
    public void handleSubscription(Subscription sub, ShotgunOuterClass.Message msg) {
        System.out.println(sub.getSubject() + " : " + msg.getContent().toStringUtf8());
    }
}
