/*
 * Wraps one gRPC channel with an async stub for the consume stream, a blocking stub for publish,
 * ack, unack and unsubscribe, and a cached thread pool that runs subscription handlers. Each
 * consumed message is handed to that pool, which calls the handler and then acks or unacks it
 * unless the subscription acks manually. Stream errors flag the subscription for resubscription
 * and pass it to the ErrorHandler on the same pool. Each RPC method first checks that the channel
 * is not shut down, and close shuts the channel and pool down once, after which a new instance is
 * needed.
 */
package com.lormevio.onemq.internal;

import com.lormevio.onemq.Subscription;
import com.lormevio.onemq.SubscriptionHandler;
import com.google.protobuf.ByteString;

import d3sw.shotgun.shotgunpb.ShotgunGrpc;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * {@code ShotgunClient} is for internal OneMQ use and, as such, should NEVER be used directly from outside this library.
 *
 * <p>ShotgunClient represents a connection to a shotgun instance
 */
class ShotgunClient {

    private ManagedChannel channel;
    private ShotgunGrpc.ShotgunStub async;
    private ShotgunGrpc.ShotgunBlockingStub blocking;
    private AtomicBoolean closed;
    private Logger logger;
    private ExecutorService executorService;

    /**
     * Both public constructors build plaintext channels with gRPC retries turned off, leaving
     * recovery to the caller.
     */
    public ShotgunClient(String host, int port) {
        this(ManagedChannelBuilder.forAddress(host, port)
                .usePlaintext()
                .disableRetry() // prototype: do not retry, manually resubscribe
                .build()
        );
    }

    public ShotgunClient(String service) {
        this(ManagedChannelBuilder.forTarget(service)
            .usePlaintext()
            .disableRetry() // prototype: do not retry, manually resubscribe
            .build()
        );
    }

    /**
     * The two stubs share this one channel, so shutting it down ends both.
     */
    ShotgunClient(ManagedChannel channel) {
        this.channel = channel;
        this.async = ShotgunGrpc.newStub(channel);
        this.blocking = ShotgunGrpc.newBlockingStub(channel);
        // Owned by this client and shut down only by close.
        this.executorService = Executors.newCachedThreadPool();
        this.closed = new AtomicBoolean(false);
    }

    void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * The closed flag turns a second call into a no-op; the channel is shut first, then
     * shutdownNow interrupts running handlers and close waits up to five seconds for them.
     */
    void close() {
        if (!isClosed() && this.channel != null) {
            this.channel.shutdownNow();
            this.closed.set(true);

            try {
                this.executorService.shutdownNow();
                this.executorService.awaitTermination(5, TimeUnit.SECONDS);
                if (this.logger != null) {
                    this.logger.log("info", "ShotgunClient closed and shutdown requested");
                }
            } catch (Exception e) {
                if (this.logger != null) {
                    this.logger.log("warn", "error closing", "error", e.getMessage());
                }
            }
        }
    }

    boolean isClosed() {
        return this.closed.get();
    }

    /**
     * Any state other than TRANSIENT_FAILURE counts as connected, including IDLE and CONNECTING;
     * getState(false) reads the state without asking the channel to connect.
     */
    boolean isConnected() throws Exception {
        checkConnection();

        switch (this.channel.getState(false)) {
            case TRANSIENT_FAILURE: // if in failure, attempt to reconnect
                return false;
            default:
                return true;
        }
    }

    void publish(String msgID, String subject, byte[] data) throws Exception {
        publish(msgID, subject, null, null, null, data);
    }

    void publish(
            String msgID, String subject, String clientId, String traceId, Map<String, String> headers,
            byte[] data) throws Exception {

        checkConnection();

        if (subject == null || subject.isEmpty()) {
            throw new Exception("invalid parameter: subject is null or empty");
        }
        // Null optional fields become empty values because protobuf builder setters throw
        // NullPointerException on null.
        if (data == null) {
            data = "".getBytes();
        }
        if (clientId == null) {
            clientId = "";
        }
        if (traceId == null) {
            traceId = "";
        }
        if (headers == null) {
            headers = new HashMap<>();
        }

        // Timestamp is whole seconds since the epoch, taken by this client at send time.
        final ShotgunOuterClass.Message msg = ShotgunOuterClass.Message.newBuilder()
                .setID(msgID)
                .setTimestamp(Instant.now().getEpochSecond())
                .setContent(ByteString.copyFrom(data))
                .setTraceID(traceId)
                .build();
        final ShotgunOuterClass.PublishRequest request = ShotgunOuterClass.PublishRequest.newBuilder()
                .addTopics(subject)
                .setMessage(msg)
                .setClientID(clientId)
                .putAllHeaders(headers)
                .build();
        // Blocking call; a gRPC failure surfaces as a StatusRuntimeException thrown to the caller.
        this.blocking.publish(request);
    }

    Subscription subscribe(Subscription sub, ErrorHandler errHandler) throws Exception {
        checkConnection();

        // Each request carries one topic, the subscription's subject.
        final ShotgunOuterClass.ConsumeRequest request = ShotgunOuterClass.ConsumeRequest.newBuilder()
                .addTopics(sub.getSubject())
                .setClientID(sub.getClientID())
                .setGroup(sub.getGroupID())
                .setPrefetchSize(sub.getPrefetchSize())
                .build();

        // NOTE: the onError and onCompleted calls occur in the grpc managed thread threadpool
        // it only handles the communication with the grpc server
        // the actual sub message handler is called on the threadpool we manage

        final SubscriptionHandler handler = sub.getHandler();
        // Returns right after the stream is opened; messages and errors arrive later on gRPC
        // threads through the observer below.
        this.async.consume(request, new StreamObserver<ShotgunOuterClass.Message>() {

            // onNext receives a message from shotgun and submits the handle+ack/unack to the threadpool
            @Override
            public void onNext(ShotgunOuterClass.Message msg) {
                // Messages arriving after close, or for a subscription without a handler, are
                // dropped without an ack or unack.
                if (isClosed() || handler == null || msg == null) {
                    return;
                }
                try { // anything that occurs in this block will log a warn and ignore ack/unack

                    // Handing work to the pool keeps a slow handler from holding the gRPC thread
                    // that delivers the stream.
                    ShotgunClient.this.executorService.submit(() -> {
                        // a failing handler unacks the msg, otherwise it is acked (unless acks are manual)
                        boolean hasError = false;
                        try {
                            handler.handleSubscription(sub, msg);
                        } catch (Exception e) {
                            hasError = true;
                            ShotgunClient.this.logger.log("warn", "handler error", "msgID", msg.getID(), "error", e.getMessage());
                        }

                        // With manual acks nothing is sent here; the application must ack or unack
                        // through the client.
                        boolean shouldAck = !sub.isManualAck();
                        if (shouldAck) {
                            try {
                                if (hasError) {
                                    // A handler exception leads to an unack; a failure of the ack
                                    // or unack itself is only logged.
                                    ShotgunClient.this.unack(msg);
                                } else {
                                    ShotgunClient.this.ack(msg);
                                }
                            } catch (Exception e) {
                                ShotgunClient.this.logger.log("warn", "ack error", "error", e.getMessage());
                            }
                        }
                    });

                } catch (RejectedExecutionException e) {
                    // The pool rejects tasks once close has shut it down, so a message racing with
                    // close ends up here, unhandled and unacked.
                    ShotgunClient.this.logger.log("warn",
                            "executorService unavailable. ShotgunClient connection likely closed, unable to call subscription message handler",
                            "msgID", msg.getID(), "error", e.getMessage()
                    );
                } catch (Exception e) {
                    // this should never happen, but let's log it in case
                    ShotgunClient.this.logger.log("warn", "callback error", "error", e.getMessage());
                }
            }

            @Override
            public void onError(Throwable t) {
                if (ShotgunClient.this.logger != null) {
                    ShotgunClient.this.logger.log("warn", "subscription error", "error", t.getMessage());
                }
                // Flagged before the error handler runs, so the reconnect task will resubscribe it
                // even if the handler fails or is rejected.
                sub.setShouldResubscribe(true);

                if (errHandler != null) {
                    try {
                        // Run on the pool rather than the gRPC thread, so the handler can close
                        // this client without doing so from inside the channel's own callback.
                        ShotgunClient.this.executorService.submit(() -> {
                            errHandler.handleError(sub, t);
                        });
                    } catch (RejectedExecutionException e) {
                        ShotgunClient.this.logger.log("warn",
                                "executorService unavailable. ShotgunClient connection likely closed, unable to call subscription error handler",
                                "error", e.getMessage()
                        );
                    }
                }
            }

            @Override
            public void onCompleted() {
                if (ShotgunClient.this.logger != null) {
                    ShotgunClient.this.logger.log(
                            "info", "subscription completed", "subject", sub.getSubject()
                    );
                }
                // Counts the latch down once when the server ends the stream normally.
                sub.getLatch().countDown();
            }
        });

        return sub;
    }

    void unsubscribe(Subscription sub) throws Exception {
        checkConnection();

        final ShotgunOuterClass.UnsubscribeRequest request = ShotgunOuterClass.UnsubscribeRequest.newBuilder()
                .addTopics(sub.getSubject())
                .setClientID(sub.getClientID())
                .setGroup(sub.getGroupID())
                .build();
        // Counting the latch to zero after the server call returns releases every waiter, whatever
        // count the latch started with.
        this.blocking.unsubscribe(request);
        // release all waits for this subscription
        CountDownLatch latch = sub.getLatch();
        while (latch.getCount() > 0) {
            latch.countDown();
        }
    }

    void ack(String id) throws Exception {
        checkConnection();

        // StringUtils.isEmpty rejects both null and empty ids.
        if (StringUtils.isEmpty(id)) {
            throw new Exception("invalid parameter: id is null");
        }
        final ShotgunOuterClass.AckRequest request = ShotgunOuterClass.AckRequest.newBuilder()
                .setID(id)
                .build();
        this.blocking.ack(request);
    }

    void ack(ShotgunOuterClass.Message msg) throws Exception {
        checkConnection();

        // Only the message ID is sent; the rest of the message is not used.
        if (msg == null || msg.getID().isEmpty()) {
            throw new Exception("invalid parameter: msg is null or has an invalid ID");
        }
        final ShotgunOuterClass.AckRequest request = ShotgunOuterClass.AckRequest.newBuilder()
                .setID(msg.getID())
                .build();
        this.blocking.ack(request);
    }

    void unack(String id) throws Exception {
        checkConnection();

        if (StringUtils.isEmpty(id)) {
            throw new Exception("invalid parameter: id is null");
        }
        final ShotgunOuterClass.UnackRequest request = ShotgunOuterClass.UnackRequest.newBuilder()
                .setID(id)
                .build();
        this.blocking.unack(request);
    }

    void unack(ShotgunOuterClass.Message msg) throws Exception {
        checkConnection();

        if (msg == null || msg.getID().isEmpty()) {
            throw new Exception("invalid parameter: msg is null or has an invalid ID");
        }
        final ShotgunOuterClass.UnackRequest request = ShotgunOuterClass.UnackRequest.newBuilder()
                .setID(msg.getID())
                .build();
        this.blocking.unack(request);
    }

    /**
     * A shut down or terminated channel is never reused; callers get an exception and a new
     * ShotgunClient has to be built.
     */
    private void checkConnection() throws Exception {
        if (this.channel == null
                || this.channel.isShutdown()
                || this.channel.isTerminated()) {

            throw new Exception("Invalid ShotgunClient connection.");
        }
    }

}
