/*
 * Exercises the OneMQ client against the base class's server: manual and automatic acknowledgement
 * under a prefetch limit, trace IDs and UTF-8 content, publish retries against a port with no
 * listener, unsubscribing, host checks, and resubscription after a server restart. Most tests
 * share one client, so each uses its own subject to keep messages apart.
 */
package com.lormevio.onemq;

import static org.junit.jupiter.api.Assertions.*;

import com.lormevio.Shotgun;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import io.grpc.Server;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import shotgun.ShotgunServer;

class OneMQTest extends Shotgun {
    @Test
    void manualAckHoldsBackMessagesPastThePrefetchSize() throws Exception {
        Received received = new Received();
        // Manual ack with a prefetch of 2: at most two unacked messages are delivered, so three
        // waits until one of them is acked.
        client.subscribe("manual", "svc", "grp", true, 2, received);
        client.publish("manual", "one");
        client.publish("manual", "two");
        client.publish("manual", "three");

        ShotgunOuterClass.Message one = received.messages.poll(5, TimeUnit.SECONDS);
        ShotgunOuterClass.Message two = received.messages.poll(5, TimeUnit.SECONDS);
        assertEquals("one", one.getContent().toStringUtf8());
        assertEquals("two", two.getContent().toStringUtf8());
        assertNull(received.next(1));

        client.ack(one);
        ShotgunOuterClass.Message three = received.messages.poll(5, TimeUnit.SECONDS);
        assertEquals("three", three.getContent().toStringUtf8());
        // ack and unack accept either the message or its ID; both forms are used here.
        client.ack(two.getID());

        // Each unack puts three back and it is delivered again; the final ack leaves nothing to
        // redeliver.
        client.unack(three);
        assertEquals("three", received.next(5));
        client.unack(three.getID());
        assertEquals("three", received.next(5));
        client.ack(three);
        assertNull(received.next(1));
    }

    @Test
    void automaticAckUnacksWhenTheHandlerThrows() throws Exception {
        Received received = new Received();
        AtomicInteger calls = new AtomicInteger();
        // The handler throws on its first call only; in automatic mode that unacks x, so it
        // arrives twice, and the second, successful call acks it.
        client.subscribe("auto", "svc", "grp", (sub, msg) -> {
            received.handleSubscription(sub, msg);
            if (calls.incrementAndGet() == 1) {
                throw new Exception("handler failed");
            }
        });
        client.publish("auto", "x");
        assertEquals("x", received.next(5));
        assertEquals("x", received.next(5));
        // with a prefetch of 1, y comes only once x is acked
        client.publish("auto", "y");
        assertEquals("y", received.next(5));
        assertNull(received.next(1));
    }

    @Test
    void publishCarriesTheTraceIdAndGivesUpAfterItsDelays() throws Exception {
        Received received = new Received();
        client.subscribe("traced", "svc", "grp", received);
        client.publish("traced", "m", "publisher", "trace-1");
        assertEquals("trace-1", received.messages.poll(5, TimeUnit.SECONDS).getTraceID());
        // text goes out as UTF-8, though the tests' default charset is ISO-8859-1
        client.publish("traced", "h\u00e9llo");
        assertEquals("h\u00e9llo", received.next(5));

        int port;
        // Binds and frees a port so that nothing listens on it when the client connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        OneMQ nowhere = new OneMQ();
        nowhere.connect("localhost:" + port, "", "");
        long start = System.nanoTime();
        Exception e = assertThrows(Exception.class,
                () -> nowhere.publish("lost", "m", Duration.ofMillis(300), Duration.ofMillis(300)));
        assertEquals("Failed to publish to: lost with: m", e.getMessage());
        assertTrue(System.nanoTime() - start >= Duration.ofMillis(600).toNanos());

        // a publish waiting out its delays keeps no lock from close
        Thread publishing = new Thread(() -> assertThrows(Exception.class,
                () -> nowhere.publish("lost", "m", Duration.ofSeconds(2), Duration.ofSeconds(2))));
        publishing.start();
        // Gives the second publish time to start waiting out its first 2 s delay before close is
        // called; close must still return within 1 s.
        Thread.sleep(500);
        start = System.nanoTime();
        nowhere.close();
        assertTrue(System.nanoTime() - start < Duration.ofSeconds(1).toNanos());
        publishing.join();
    }

    @Test
    void unsubscribeReleasesTheLatchAndStopsDelivery() throws Exception {
        Received received = new Received();
        Subscription sub = client.subscribe("unsub", "svc", "grp", received);
        client.unsubscribe(sub);
        assertTrue(sub.getLatch().await(5, TimeUnit.SECONDS));
        client.publish("unsub", "after");
        assertNull(received.next(1));
    }

    @Test
    void connectRefusesAnEmptyHost() {
        Exception e = assertThrows(Exception.class, () -> new OneMQ().connect("", "", ""));
        assertEquals("no host provided", e.getMessage());
    }

    @Test
    void resubscribesAfterTheServerComesBack() throws Exception {
        Server first = ShotgunServer.start(0);
        int port = first.getPort();
        OneMQ subscriber = connect("localhost:" + port);
        Received received = new Received();
        subscriber.subscribe("again", "svc", "grp", received);
        Received dropped = new Received();
        Subscription gone = subscriber.subscribe("again", "svc", "other", dropped);

        // Waits for the server to stop, then polls for up to 5 s until the client notices the lost
        // connection.
        first.shutdownNow().awaitTermination();
        for (int i = 0; i < 50 && subscriber.isConnected(); i++) {
            Thread.sleep(100);
        }
        // unsubscribed while the connection is down: released, and not resubscribed
        subscriber.unsubscribe(gone);
        assertTrue(gone.getLatch().await(1, TimeUnit.SECONDS));
        // A new server on the same port, so the client's reconnect finds it at the same address,
        // but with none of the earlier subscriptions.
        Server second = ShotgunServer.start(port);
        OneMQ publisher = connect("localhost:" + port);
        try {
            // the reconnect task runs every 15 s
            String got = null;
            // Publishes once a second for up to 40 s, longer than two 15 s reconnect rounds, until
            // the resubscribed group gets a message.
            for (int i = 0; i < 40 && got == null; i++) {
                publisher.publish("again", "back");
                got = received.next(1);
            }
            assertEquals("back", got);
            publisher.publish("again", "after");
            assertNull(dropped.next(2));
        } finally {
            subscriber.close();
            publisher.close();
            second.shutdownNow();
        }
    }
}
