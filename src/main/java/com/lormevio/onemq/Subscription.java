/*
 * Describes one subscription: subject, service ID, group ID and handler, plus settings that start
 * as clientID "", manualAck false, prefetchSize 1 and resubscribe false. A random UUID made at
 * construction is its only identity, so equals and hashCode ignore every other field. Two
 * subscriptions with identical settings are therefore unequal. A latch with count one lets callers
 * block until it is released.
 */
package com.lormevio.onemq;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class Subscription {
    private String subject;
    private String serviceID;
    private String clientID;
    private String groupID;
    private boolean manualAck;
    private int prefetchSize;
    private boolean resubscribe;
    private SubscriptionHandler handler;
    private String uuid;
    private CountDownLatch latch;

    public Subscription(String subject, String serviceID, String groupID, SubscriptionHandler handler) {
        this.subject = subject;
        this.serviceID = serviceID;
        this.groupID = groupID;
        this.handler = handler;

        this.clientID = "";
        this.manualAck = false;
        this.prefetchSize = 1;
        this.resubscribe = false;

        // Generated per instance; equals and hashCode rely on it alone.
        this.uuid = UUID.randomUUID().toString();
        // Count one means a single countDown releases every thread waiting in await.
        this.latch = new CountDownLatch(1);
    }

    public String getSubject() {
        return subject;
    }

    public String getServiceID() {
        return serviceID;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String id) {
        this.clientID = id;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setManualAck(boolean manualAck) {
        this.manualAck = manualAck;
    }

    public boolean isManualAck() {
        return manualAck;
    }

    public void setPrefetchSize(int prefetchSize) {
        this.prefetchSize = prefetchSize;
    }

    public int getPrefetchSize() {
        return prefetchSize;
    }

    public void setShouldResubscribe(boolean resubscribe) {
        this.resubscribe = resubscribe;
    }

    public boolean shouldResubscribe() {
        return resubscribe;
    }

    public SubscriptionHandler getHandler() {
        return handler;
    }

    public String getUUID() {
        return uuid;
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Subscription)) {
            return false;
        }

        Subscription s = (Subscription) o;
        // Compares UUIDs only; subject, group or handler never affect equality.
        return Objects.equals(this.getUUID(), s.getUUID());
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping hash-based sets consistent.
        return Objects.hash(uuid);
    }
}
