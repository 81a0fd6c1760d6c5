/*
 * Contract for a message-queue client: connect and close, subscribe with a handler and
 * unsubscribe, publish bytes or text, and ack or unack deliveries. Publishing takes optional
 * delays, optional client and trace IDs, or a full PublishOptions. Acknowledgement works either by
 * message ID or by the message itself.
 */
package com.lormevio.onemq;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import java.time.Duration;

public interface OneMQClient {
    public void connect(String host, String username, String password) throws Exception;

    public boolean isConnected();

    public void close();

    public Subscription subscribe(String subject, String serviceID, String groupID, SubscriptionHandler handler)
            throws Exception;

    /**
     * Subscription starts with manualAck false and prefetchSize 1; this form lets callers override
     * both.
     */
    public Subscription subscribe(String subject, String serviceID, String groupID, boolean manualAck, int prefetchSize,
            SubscriptionHandler handler) throws Exception;

    public void unsubscribe(Subscription sub) throws Exception;

    public void publish(String subject, byte[] data, Duration... delays) throws Exception;

    public void publish(String subject, String message, Duration... delays) throws Exception;

    public void publish(String subject, byte[] data, String clientId, String traceId, Duration... delays)
            throws Exception;

    public void publish(String subject, String message, String clientId, String traceId, Duration... delays)
            throws Exception;

    public void publishWithOptions(String subject, byte[] data, PublishOptions options) throws Exception;

    public void publishWithOptions(String subject, String message, PublishOptions options) throws Exception;

    public void ack(String id) throws Exception;

    public void ack(ShotgunOuterClass.Message msg) throws Exception;

    public void unack(String id) throws Exception;

    public void unack(ShotgunOuterClass.Message msg) throws Exception;
}
