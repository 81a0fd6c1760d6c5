/*
 * Implements the client facade: connect stores the target and credentials, starts a background
 * reconnect timer and builds a ShotgunClient channel, while subscribe, publish, ack and unack all
 * go through that one shared ShotgunClient field. Subscriptions are kept in a copy-on-write list
 * so that a ReconnectTask, firing every 15 seconds on a daemon Timer, can rebuild a lost channel,
 * resubscribe any subscription whose stream failed, and ping the server every few minutes. Stream
 * errors come back through handleError, which drops the channel so the next timer tick starts
 * over. Most state changes run in methods synchronized on this instance, and publish retries with
 * waits that release that lock.
 */
package com.lormevio.onemq.internal;

import com.lormevio.SRV;
import com.lormevio.onemq.OneMQClient;
import com.lormevio.onemq.PublishOptions;
import com.lormevio.onemq.Subscription;
import com.lormevio.onemq.SubscriptionHandler;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements ErrorHandler itself so that internalSubscribe can pass this instance to
 * ShotgunClient.subscribe as the stream error callback.
 */
public class PrototypeClient implements OneMQClient, ErrorHandler {

    /**
     * Target handed to SRV.getOne on every internalConnect; empty until connect sets it, and
     * connect rejects an empty value.
     */
    private String host;
    private String username;
    private String password;
    /**
     * Current connection; null before the first internalConnect and after internalClose, and
     * replaced by a new instance rather than reconnected in place.
     */
    private ShotgunClient shotgun;

    // should be a thread safe structure
    private List<Subscription> subs;

    // use uuid for sub.clientId and msg.id
    // resubscribe on start up after losing connection

    // TODO: implement jitter
    private Duration reconnectDelay;
    /**
     * Used as both the first delay and the fixed period of the reconnect timer, so the first tick
     * runs 15 seconds after connect.
     */
    private final Duration defaultReconnectDelay = Duration.ofSeconds(15);
    private boolean reconnectWithoutDelay;

    /**
     * Recreated on every connect together with reconnectTask, because a cancelled java.util.Timer
     * cannot accept new tasks and a TimerTask cannot be scheduled twice.
     */
    private Timer timer;
    // setup as a TimeTask to check every 15s..
    // if reconnect and resubscribe fail, try again
    // if reconnect and resubscribe successfully, ping server
    private ReconnectTask reconnectTask;

    private final String VERSION = "0.3.10";
    /**
     * Name of the environment variable that shouldLog reads.
     */
    private final String ENABLE_LOGGING = "com_lormevio_onemq_log";
    private Logger logger;

    public PrototypeClient() {
        this.host = "";
        this.shotgun = null;
        this.subs = new CopyOnWriteArrayList<>();
        this.reconnectDelay = defaultReconnectDelay;
        this.reconnectWithoutDelay = true;

        // Default fields are copied into the Logger here, so later setHost calls do not change the
        // host value printed on each log line.
        this.logger = new Logger("host", this.host, "version", VERSION, "lang", "java");
        this.logger.setEnabled(shouldLog());
    }

    @Override
    public synchronized void connect(String host, String username, String password) throws Exception {
        // A null host throws NullPointerException here instead of this message.
        if (host.isEmpty()) {
            throw new Exception("no host provided");
        }
        // Only logs; the method carries on, replaces the credentials, rebuilds the timer, and
        // internalConnect then keeps the existing channel if it still counts as connected.
        if (isConnected()) {
            this.logger.log("info", "onemq: already connected");
        }
        this.logger.log("info", "onemq: started", "host", host);

        setHost(host);
        setUsername(username);
        setPassword(password);

        // Cancelling before preparing means repeated connect calls leave one timer thread, not one
        // per call.
        cancelReconnectTimer();
        prepareReconnectTimer();
        startReconnectTimer(defaultReconnectDelay, defaultReconnectDelay);

        // Runs after the timer is started, so if this throws, the exception reaches the caller but
        // the timer keeps retrying on its own whenever subscriptions exist.
        internalConnect();
    }

    @Override
    public boolean isConnected() {
        if (this.shotgun == null) {
            return false;
        }
        boolean connected = false;
        // ShotgunClient.isConnected throws once its channel is shut down or terminated; that case
        // is reported as not connected.
        try {
            connected = this.shotgun.isConnected();
        } catch (Exception e) {
            // no-op
        }
        return connected;
    }

    @Override
    public synchronized void close() {
        // Both steps check their state first, so close can be called when never connected or
        // called twice.
        internalClose();
        cancelReconnectTimer();
        this.logger.log("info", "onemq: stopped");
    }

    @Override
    public Subscription subscribe(
            final String subject, final String serviceID, final String groupID,
            final SubscriptionHandler handler) throws Exception {

        // Defaults to automatic acking and a prefetch size of one message.
        return subscribe(subject, serviceID, groupID, false, 1, handler);
    }

    @Override
    public Subscription subscribe(
            final String subject, final String serviceID, final String groupID,
            final boolean manualAck, final int prefetchSize,
            final SubscriptionHandler handler) throws Exception {

        logger.log("subject", subject, "serviceID", serviceID, "groupID", groupID);
        Subscription sub = new Subscription(subject, serviceID, groupID, handler);
        sub.setManualAck(manualAck);
        sub.setPrefetchSize(prefetchSize);

        // On a failed connect the partly built channel is dropped and the subscription is never
        // added to subs, so the timer will not retry it.
        try {
            internalConnect();
        } catch (Exception e) {
            logger.log("error", e.getMessage(), "warn", "onemq: subscription failed at connect");
            internalClose();
            throw e;
        }

        // If subscribing throws, the channel stays open and the subscription is likewise left out
        // of subs.
        try {
            sub = internalSubscribe(sub);
        } catch (Exception e) {
            logger.log("error", e.getMessage(), "warn", "onemq: subscription failed at subscribe");
            throw e;
        }

        synchronized (this.subs) {
            this.subs.add(sub);
        }
        return sub;
    }

    @Override
    public void unsubscribe(Subscription sub) throws Exception {
        // When connected the server is asked to end the stream; otherwise only local bookkeeping
        // happens, since there is no usable channel to send through.
        if (isConnected()) {
            internalUnsubscribe(sub);
        } else {
            this.subs.remove(sub); // remove from sub list to stop resubscribe
            sub.getLatch().countDown(); // release all waits for this subscription
        }
    }

    /**
     * With no delays given, internalPublish falls back to its default retry schedule.
     */
    @Override
    public void publish(String subject, byte[] data, Duration... delays) throws Exception {
        PublishOptions options = PublishOptions.newBuilder()
                .withDelays(delays)
                .build();

        internalPublish(subject, data, options);
    }

    @Override
    public void publish(String subject, String message, Duration... delays) throws Exception {
        PublishOptions options = PublishOptions.newBuilder()
                .withDelays(delays)
                .build();

        // Text is always sent as UTF-8 bytes; a null message throws NullPointerException here.
        internalPublish(subject, message.getBytes(StandardCharsets.UTF_8), options);
    }

    @Override
    public void publish(
            String subject, byte[] data, String clientId, String traceId, Duration... delays)
            throws Exception {

        PublishOptions options = PublishOptions.newBuilder()
                .withClientId(clientId)
                .withTraceId(traceId)
                .withDelays(delays)
                .build();

        internalPublish(subject, data, options);
    }

    @Override
    public void publish(
            String subject, String message, String clientId, String traceId, Duration... delays)
            throws Exception {

        PublishOptions options = PublishOptions.newBuilder()
                .withClientId(clientId)
                .withTraceId(traceId)
                .withDelays(delays)
                .build();

        internalPublish(subject, message.getBytes(StandardCharsets.UTF_8), options);
    }

    @Override
    public void publishWithOptions(
            String subject, byte[] data, PublishOptions options) throws Exception {

        internalPublish(subject, data, options);
    }

    @Override
    public void publishWithOptions(
            String subject, String message, PublishOptions options) throws Exception {

        internalPublish(subject, message.getBytes(StandardCharsets.UTF_8), options);
    }

    @Override
    public void ack(String id) throws Exception {
        // When not connected, acks and unacks are dropped without any exception reaching the
        // caller.
        if (isConnected()) {
            this.shotgun.ack(id);
        }
    }

    @Override
    public void ack(ShotgunOuterClass.Message msg) throws Exception {
        if (isConnected()) {
            this.shotgun.ack(msg);
        }
    }

    @Override
    public void unack(String id) throws Exception {
        if (isConnected()) {
            this.shotgun.unack(id);
        }
    }

    @Override
    public void unack(ShotgunOuterClass.Message msg) throws Exception {
        if (isConnected()) {
            this.shotgun.unack(msg);
        }
    }

    /**
     * Called by ShotgunClient on its own thread pool after it has flagged the subscription for
     * resubscription; closing the channel here makes the next ReconnectTask tick build a new one
     * and resubscribe.
     */
    @Override
    public void handleError(final Subscription sub, final Throwable t) {
        this.logger.log(
                "warn", "onemq: subscription error",
                "subject", sub.getSubject(), "serviceID", sub.getServiceID(), "groupID", sub.getGroupID(),
                "clientID", sub.getClientID(), "prefetch size", String.valueOf(sub.getPrefetchSize()),
                "UUID", sub.getUUID(),
                "error", t.getMessage());

        internalClose();
    }

    String getHost() {
        return this.host;
    }

    void setHost(String host) {
        this.host = host;
    }

    String getUsername() {
        return this.username;
    }

    void setUsername(String username) {
        this.username = username;
    }

    String getPassword() {
        return this.password;
    }

    void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns early while the current channel is neither shut down nor in TRANSIENT_FAILURE, so
     * repeated calls reuse it.
     */
    private synchronized void internalConnect() throws Exception {
        if (isConnected()) {
            return;
        }

        String host = getHost();
        // If SRV.getOne returns null, the raw host string becomes the gRPC target.
        String svc = SRV.getOne(host);
        if (svc == null) {
            svc = host; // default to use the given host
            this.logger.log("info", "service discovery failed for host: " + host + " defaulting to: " + svc);
        }

        // Any previous client, such as one stuck in TRANSIENT_FAILURE, is closed first so its
        // channel and handler threads are shut down before the replacement is built.
        if (this.shotgun != null) {
            this.shotgun.close();
        }

        // Building the channel sends no RPC, so success here does not show the server is
        // reachable; failures surface on the first publish, subscribe or ack.
        this.shotgun = new ShotgunClient(svc);
        this.shotgun.setLogger(this.logger);

        this.logger.log("info", "onemq: connection attempted");
    }

    /**
     * Skips closing when the channel is in TRANSIENT_FAILURE or already shut down; shotgun then
     * stays set and the next internalConnect closes and replaces it.
     */
    private synchronized void internalClose() {
        if (this.isConnected()) {
            this.shotgun.close();
            this.shotgun = null;
            this.logger.log("info", "onemq: connection stopped");
        }
    }

    private synchronized Subscription internalSubscribe(Subscription sub)
            throws Exception {

        // only set for a newly started subscription
        // set clientID == serviceID-UUID-groupID-subject
        if (sub.getClientID().isEmpty()) {
            // Built once and kept across resubscriptions, so the server sees the same client after
            // a reconnect; for serviceID svc, groupID g and subject orders it looks like
            // svc-<random UUID>-g-orders.
            sub.setClientID(sub.getServiceID() + "-" + newUUID() + "-" + sub.getGroupID() + "-" + sub.getSubject());
        }

        // consume is asynchronous, so this returns as soon as the stream is requested and result
        // is the same object as sub; stream errors arrive later through handleError.
        Subscription result = this.shotgun.subscribe(sub, this);
        // Cleared only after the call returns, so a subscription whose resubscribe throws stays
        // flagged for the next timer tick.
        sub.setShouldResubscribe(false);

        this.logger.log(
                "UUID", result.getUUID(),
                "subject", result.getSubject(), "serviceID", result.getServiceID(), "groupID",
                result.getGroupID(),
                "clientID", result.getClientID(), "manualAck", String.valueOf(result.isManualAck()),
                "prefetch size", String.valueOf(result.getPrefetchSize()), "info", "onemq: subscription started");
        return result;
    }

    private void internalUnsubscribe(final Subscription sub)
            throws Exception {

        // Without a client nothing happens and the subscription stays in subs.
        if (this.shotgun != null) {
            this.shotgun.unsubscribe(sub); // will stop receiving new messages
            // Removal follows the server call, so if unsubscribe throws, the subscription stays
            // tracked and can still be resubscribed by the timer.
            this.subs.remove(sub); // remove from sub list to stop resubscribe
            this.logger.log(
                    "UUID", sub.getUUID(),
                    "subject", sub.getSubject(), "serviceID", sub.getServiceID(),
                    "clientID", sub.getClientID(), "groupID", sub.getGroupID(),
                    "prefetch size", String.valueOf(sub.getPrefetchSize()),
                    "info", "onemq subscription stopped");
        }
    }

    private void internalPublish(String subject, byte[] data, PublishOptions options) throws Exception {
        if (subject == null || subject.isEmpty()) {
            throw new RuntimeException("Invalid subject: can not be null or empty");
        }
        // The payload is decoded as UTF-8 only for the log line and the failure message; the bytes
        // sent are the original ones.
        String d = new String(data, StandardCharsets.UTF_8);
        this.logger.log("info", "attempt to publish", "subject", subject, "data", d);

        String clientId = options.clientId;
        String traceId = options.traceId;
        Duration[] delays = options.delays;
        Map<String, String> headers = options.headers;

        // Each entry in delays is one publish attempt, followed by that wait if the attempt fails.
        if (delays == null || delays.length == 0) {
            delays = defaultPublishRetryDelays();
        }

        // Holding the instance lock keeps attempts from overlapping with connect, close and
        // subscribe, while timedWait below gives the lock up during each pause.
        synchronized (this) {
            AtomicBoolean published = new AtomicBoolean(false);

            // With the default schedule: attempt 1 fails and the 0-second wait returns at once;
            // attempt 2 fails and waits 10 s; attempt 3 fails and waits 20 s, then the exception
            // is thrown about 30 seconds after the first failure.
            for (Duration delay : delays) {
                try {
                    internalConnect();
                    this.shotgun.publish(newMsgID(), subject, clientId, traceId, headers, data);
                    published.set(true);
                    break;
                } catch (Exception e) {
                    this.logger.log("internalPublish error", e.getMessage());
                    // Dropping the channel makes internalConnect on the next attempt build a fresh
                    // one.
                    internalClose();
                    // Object.wait releases the monitor of this while waiting, which is why the
                    // loop has to run inside synchronized (this).
                    TimeUnit.MILLISECONDS.timedWait(this, delay.toMillis()); // lets go of this while it waits
                }
            }

            if (!published.get()) {
                throw new Exception("Failed to publish to: " + subject + " with: " + d);
            }
        }
    }

    private String newUUID() {
        return UUID.randomUUID().toString();
    }

    private String newMsgID() {
        return newUUID();
    }

    /**
     * An unset variable enables logging; any value other than a case-insensitive true disables it.
     */
    private boolean shouldLog() {
        final Map<String, String> env = System.getenv();
        final String value = env.getOrDefault(ENABLE_LOGGING, "true");
        return Boolean.parseBoolean(value);
    }

    private Duration[] defaultPublishRetryDelays() {
        return new Duration[]{Duration.ofSeconds(0), Duration.ofSeconds(10), Duration.ofSeconds(20)};
    }

    private void prepareReconnectTimer() {
        this.timer = new Timer(true); // use a daemon thread so we don't block exiting jvm
        this.reconnectTask = new ReconnectTask();
    }

    private void startReconnectTimer(final Duration delay, final Duration period) {
        // Both durations are converted to milliseconds; with fixed-rate scheduling, ticks delayed
        // by a long run are executed in quick succession to catch up.
        this.timer.scheduleAtFixedRate(this.reconnectTask, delay.toMillis(), period.toMillis());
    }

    private void cancelReconnectTimer() {
        if (this.reconnectTask != null) {
            this.reconnectTask.cancel();
            this.reconnectTask = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Inner class so each run reads and updates the enclosing client's subs, logger and shotgun
     * fields directly; one instance belongs to one Timer.
     */
    class ReconnectTask extends TimerTask {
        // Shotgun ping settings
        private final Duration defaultPingServerDelay = Duration.ofMinutes(5);
        /**
         * Fallback random range in seconds, equal to a quarter of the five-minute ping delay.
         */
        private final int defaultBound = 75;

        /**
         * Set by cancel and checked between the steps of run, because TimerTask.cancel does not
         * stop a run that is already in progress.
         */
        private AtomicBoolean canceled;

        // used for variable ping delays
        private Instant nextPing;
        private Random rand;

        ReconnectTask() {
            this.canceled = new AtomicBoolean(false);
            this.rand = new Random();

            // The first ping therefore falls due between 225 and 299 seconds after the task is
            // created.
            setNextPing(defaultPingServerDelay);
        }

        @Override
        public boolean cancel() {
            this.canceled.set(true);
            return super.cancel();
        }

        @Override
        public void run() {
            // With no subscriptions a tick does nothing at all: no reconnect and no ping.
            if (PrototypeClient.this.subs.isEmpty()) {
                return;
            }
            if (this.canceled.get()) {
                return;
            }

            // if not connected attempt to reconnect
            try {
                if (!PrototypeClient.this.isConnected()) {
                    PrototypeClient.this.logger.log("info", "onemq: attempting to reconnect...");
                    PrototypeClient.this.internalConnect();
                }
            } catch (Exception e) {
                PrototypeClient.this.logger.log("warn", "onemq: reconnection failed", "error", e.getMessage());
                return; // we are done for this tick if we can't connect
            }

            if (this.canceled.get()) {
                return;
            }

            // attempt to resubscribe canceled subscriptions
            try {
                // Iterates a snapshot of the copy-on-write list; the first failure ends the loop,
                // leaving the remaining flagged subscriptions for the next tick.
                for (Subscription s : PrototypeClient.this.subs) {
                    if (s.shouldResubscribe()) {
                        PrototypeClient.this.internalSubscribe(s);
                    }
                }
            } catch (Exception e) {
                PrototypeClient.this.logger.log("warn", "onemq: resubscribe failed", "error", e.getMessage());
                return; // we are done for this tick if we can't resubscribe
            }

            // ping shotgun once the next ping time has passed
            // publish a msg to "ping" to check if we need to refresh our connection
            try {
                if (PrototypeClient.this.isConnected()) {
                    Instant now = Instant.now();
                    if (now.isAfter(this.nextPing)) {
                        PrototypeClient.this.logger.log("info", "onemq: attempting ping...");
                        // Uses the short publish form, so clientId, traceId and headers are sent
                        // empty; a failure here is only logged and the channel is left open.
                        PrototypeClient.this.shotgun.publish(PrototypeClient.this.newMsgID(), "ping", "{}".getBytes());
                        setNextPing(defaultPingServerDelay);
                        long until = ChronoUnit.SECONDS.between(now, this.nextPing);
                        PrototypeClient.this.logger.log(
                                "info", "ping completed",
                                "next", String.format("%d seconds", until));
                        PrototypeClient.this.reconnectWithoutDelay = true;
                    }
                }
            } catch (Exception e) {
                PrototypeClient.this.logger.log("warn", "onemq: ping failed", "error", e.getMessage());
                return; // the next tick will take care of this
            }
        }

        // set the next ping to a time between 3d/4 and d
        // if d/4 does not fit in an int, use defaultBound for the random part
        private void setNextPing(Duration d) {
            long seconds = d.getSeconds();
            int bound = 0;
            try {
                // toIntExact throws ArithmeticException when the quarter does not fit in an int,
                // which the catch turns into the 75-second bound.
                bound = Math.toIntExact(seconds / 4);
            } catch (Exception e) {
                bound = defaultBound;
                PrototypeClient.this.logger.log("warn", "onemq: ping delay calculation error", "bound", String.format("%d", bound));
            }
            // For d of 300 seconds: 300 * 3 / 4 = 225 plus nextInt(75), giving 225 to 299 seconds,
            // since nextInt excludes its bound.
            seconds = (seconds * 3 / 4) + this.rand.nextInt(bound);
            this.nextPing = Instant.now().plusSeconds(seconds);
        }
    }

}
