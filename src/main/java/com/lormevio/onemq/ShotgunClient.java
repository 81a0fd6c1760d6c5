package com.lormevio.onemq;

import com.lormevio.SRV;
import com.google.protobuf.ByteString;

import d3sw.shotgun.shotgunpb.ShotgunGrpc;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

class ShotgunClient {

    private ManagedChannel channel;

    private ShotgunGrpc.ShotgunStub async;

    private ShotgunGrpc.ShotgunBlockingStub blocking;

    private AtomicBoolean closed;

    /**
     * create new ShotgunClient connected to given domain
     * using DNS SRV record lookup.
     */
    public ShotgunClient(String domain) {

        // The first SRV result becomes the gRPC target string, and plaintext means no TLS on this
        // connection.
        this(
            ManagedChannelBuilder.forTarget(SRV.getFirst(domain))
                                 .usePlaintext()
                                 .disableRetry()
                                 .build()
        );

    }

    /**
     * create new ShotgunClient connected to given
     * target host on given port.
     */
    public ShotgunClient(String host, int port) {

        this(
            ManagedChannelBuilder.forAddress(host, port)
                                 .usePlaintext()
                                 .disableRetry()
                                 .build()
        );

    }

    /**
     * create new ShotgunClient over given channel.
     * Sets up both async and blocking stubs.
     */
    public ShotgunClient(ManagedChannel channel) {

        this.channel  = channel;
        this.async    = ShotgunGrpc.newStub(channel);
        this.blocking = ShotgunGrpc.newBlockingStub(channel);
        this.closed   = new AtomicBoolean(false);

    }

    /**
     * close the ShotgunClient connection by shutting
     * down the underlying channel.
     */
    void close() {

        if (Objects.nonNull(this.channel)) {

            this.channel.shutdown();
            // The flag is only set when a channel exists, so a client built over a null channel
            // never reports closed. shutdown() stops new calls but lets calls already in flight
            // finish.
            this.closed.set(true);

        }

    }

    /**
     * whether close() has shut down this client's channel.
     */
    boolean isClosed() {

        return this.closed.get();

    }

    /**
     * publish given message bytes to given topic
     * via the blocking stub.
     */
    void publish(String subject, byte[] data) throws Exception {

        checkConnection();

        // A null payload is sent as an empty message rather than failing in ByteString.copyFrom.
        if (Objects.isNull(data)) {
            data = "".getBytes();
        }

        ShotgunOuterClass.Message msg =
                                 ShotgunOuterClass.Message
                                                  .newBuilder()
                                                  .setTimestamp(Instant.now().getEpochSecond())
                                                  .setContent(ByteString.copyFrom(data))
                                                  .build();

        ShotgunOuterClass.PublishRequest request =
                                 ShotgunOuterClass.PublishRequest
                                                  .newBuilder()
                                                  .addTopics(subject)
                                                  .setMessage(msg)
                                                  .build();

        // The blocking call waits for the server's reply; an RPC failure is thrown from here and
        // is not retried, because retry is disabled on channels built by the other constructors.
        this.blocking.publish(request);
                                      
    }

    /**
     * subscribe to given topic, under given client id
     * and client group id.
     *
     * each received message is passed to the given handler.
     * the subscription's latch is counted down when the
     * stream reports an error or completes.
     */
    Subscription subscribe(
                    String subject, String clientID, String groupID,
                    SubscriptionHandler handler) throws Exception {

        checkConnection();

        ShotgunOuterClass.ConsumeRequest request =
                                 ShotgunOuterClass.ConsumeRequest
                                                  .newBuilder()
                                                  .addTopics(subject)
                                                  .setClientID(clientID)
                                                  .setGroup(groupID)
                                                  .build();

        Subscription sub = new Subscription(subject, "", groupID, handler);
        sub.setClientID(clientID);

        this.async.consume(request, new StreamObserver<ShotgunOuterClass.Message>() {

            public void onNext(ShotgunOuterClass.Message msg) {

                if (Objects.nonNull(handler)) {
                    // A null handler is allowed: messages are still consumed from the stream but
                    // dropped.
                    try {
                        handler.handleSubscription(sub, msg);
                    } catch (Exception e) {
                        // a failing handler leaves the message unacked; the stream goes on
                    }
                }

            }

            // Error and completion both count down the same latch, so a waiter cannot tell a
            // failed stream from a finished one.
            public void onError(Throwable t) {

                sub.getLatch().countDown();

            }

            public void onCompleted() {

                sub.getLatch().countDown();

            }

        });

        return sub;

    }

    /**
     * unsubscribe by releasing the subscription's latch
     * completely.
     */
    void unsubscribe(Subscription sub) {

        CountDownLatch latch = sub.getLatch();

        // The latch's initial count comes from Subscription and may exceed one, so it is drained
        // in a loop until every waiter is released; countDown at zero does nothing, so a stream
        // that already ended is harmless here.
        while (latch.getCount() > 0) {
            latch.countDown();
        }

    }

    /**
     * acknowledge the processing of the given message.
     *
     * the server's responses are ignored.
     */
    void ack(ShotgunOuterClass.Message msg) throws Exception {

        checkConnection();

        StreamObserver<ShotgunOuterClass.AckResponse> responseObserver = new StreamObserver<ShotgunOuterClass.AckResponse>() {

            public void onNext(ShotgunOuterClass.AckResponse response) {
                // ignored
            }

            public void onError(Throwable t) {
                // ignored
            }

            public void onCompleted() {
                // ignored
            }

        };

        ShotgunOuterClass.AckRequest request =
                                 ShotgunOuterClass.AckRequest
                                                  .newBuilder()
                                                  .setID(msg.getID())
                                                  .build();

        // The ack call returns without waiting for the server, so a failed ack is never
        // reported to the caller.
        this.async.ack(request, responseObserver);

    }

    /**
     * negative acknowledge the processing of the given message.
     *
     * this is not implemented; it
     * will throw an Exception when called.
     */
    void unack(ShotgunOuterClass.Message msg) throws Exception {

        checkConnection();
        // The connection check comes first, so a closed client fails with the connection error
        // instead.
        throw new Exception("Unack is not implemented");

    }

    private void checkConnection() throws Exception {
        // Both the shutdown and the terminated state are rejected, so calls made after close()
        // fail here and never reach the channel.
        if (Objects.isNull(this.channel)
            || this.channel.isShutdown()
            || this.channel.isTerminated()) {
            throw new Exception("Invalid ShotgunClient connection.");
        }
    }

}
