/*
 * Client facade that implements OneMQClient by delegating every call to one PrototypeClient, which
 * it creates and owns for its lifetime. The publish overloads fold their optional client ID, trace
 * ID and delays into a PublishOptions. Their String forms encode text as UTF-8, and all of them
 * end in the internal client's publishWithOptions. Connecting, subscribing, unsubscribing, acking
 * and closing are passed straight through.
 */
package com.lormevio.onemq;

import com.lormevio.onemq.internal.PrototypeClient;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class OneMQ implements OneMQClient {
    /**
     * Assigned once in the constructor, so no method ever sees it as null.
     */
    private PrototypeClient internalClient;

    public OneMQ() {
        this.internalClient = new PrototypeClient();
    }

    @Override
    public void connect(String host, String username, String password) throws Exception {
        internalClient.connect(host, username, password);
    }

    @Override
    public boolean isConnected() {
        return internalClient.isConnected();
    }

    @Override
    public void close() {
        internalClient.close();
    }

    @Override
    public Subscription subscribe(String subject, String serviceID, String groupID, SubscriptionHandler handler)
            throws Exception {
        // Leaves manualAck and prefetchSize to the internal client's own choice for this form.
        return internalClient.subscribe(subject, serviceID, groupID, handler);
    }

    @Override
    public Subscription subscribe(String subject, String serviceID, String groupID, boolean manualAck, int prefetchSize,
            SubscriptionHandler handler) throws Exception {
        // manualAck and prefetchSize are passed unchanged for the internal client to apply to the
        // new subscription.
        return internalClient.subscribe(subject, serviceID, groupID, manualAck, prefetchSize, handler);
    }

    @Override
    public void unsubscribe(Subscription sub) throws Exception {
        internalClient.unsubscribe(sub);
    }

    @Override
    public void publish(String subject, byte[] data, Duration... delays) throws Exception {
        // With no delays given, the varargs array is empty rather than null, so options.delays is
        // a zero-length array.
        PublishOptions options = PublishOptions.newBuilder().withDelays(delays).build();
        internalClient.publishWithOptions(subject, data, options);
    }

    @Override
    public void publish(String subject, String message, Duration... delays) throws Exception {
        PublishOptions options = PublishOptions.newBuilder().withDelays(delays).build();
        // Text is sent as UTF-8, the charset that subscribers decode, whatever the host's default.
        internalClient.publishWithOptions(subject, message.getBytes(StandardCharsets.UTF_8), options);
    }

    @Override
    public void publish(String subject, byte[] data, String clientId, String traceId, Duration... delays)
            throws Exception {
        // clientId and traceId are stored as given, including null, on a fresh options object per
        // call.
        PublishOptions options = PublishOptions.newBuilder().withClientId(clientId).withTraceId(traceId)
                .withDelays(delays).build();
        internalClient.publishWithOptions(subject, data, options);
    }

    @Override
    public void publish(String subject, String message, String clientId, String traceId, Duration... delays)
            throws Exception {
        PublishOptions options = PublishOptions.newBuilder().withClientId(clientId).withTraceId(traceId)
                .withDelays(delays).build();
        internalClient.publishWithOptions(subject, message.getBytes(StandardCharsets.UTF_8), options);
    }

    @Override
    public void publishWithOptions(String subject, byte[] data, PublishOptions options) throws Exception {
        // The caller's options object goes through unchanged, so it is not rebuilt or copied here.
        internalClient.publishWithOptions(subject, data, options);
    }

    @Override
    public void publishWithOptions(String subject, String message, PublishOptions options) throws Exception {
        // Encodes the message as UTF-8, the same as the other String overloads.
        internalClient.publishWithOptions(subject, message.getBytes(StandardCharsets.UTF_8), options);
    }

    @Override
    public void ack(String id) throws Exception {
        // Acks by message ID; the overload below takes the whole message instead.
        internalClient.ack(id);
    }

    @Override
    public void ack(ShotgunOuterClass.Message msg) throws Exception {
        internalClient.ack(msg);
    }

    @Override
    public void unack(String id) throws Exception {
        // Counterpart of ack, forwarded by ID, with a message-based overload below.
        internalClient.unack(id);
    }

    @Override
    public void unack(ShotgunOuterClass.Message msg) throws Exception {
        internalClient.unack(msg);
    }
}
