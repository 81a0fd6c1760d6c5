/*
 * Runs the Pub, Sub and SubMult programs in their own JVMs against the base class's server and
 * checks their exit codes and printed lines, with the shared client publishing on the test side. A
 * program only receives once its subscription is in place, which the test cannot see, hence
 * publishUntil.
 */
package com.lormevio.main;

import static org.junit.jupiter.api.Assertions.*;

import com.lormevio.Shotgun;
import com.lormevio.onemq.Subscription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

class ProgramsTest extends Shotgun {
    // publishes until the program prints the line that the message makes
    static Matcher publishUntil(Program program, String subject, String message, String regex)
            throws Exception {
        // Up to 40 rounds of one publish and a one-second wait, about 40 s in all; await scans
        // every line from the start each round, so a line from any earlier publish also matches.
        for (int i = 0; i < 40; i++) {
            client.publish(subject, message);
            Matcher m = program.await(regex, 1);
            if (m != null) {
                return m;
            }
        }
        // fail throws, so this return value is never used; it only satisfies the Matcher return
        // type.
        return fail("never printed: " + regex);
    }

    @Test
    void pubPublishesEachMessageInOrderAndRefusesAnEmptySubject() throws Exception {
        Received received = new Received();
        client.subscribe("pub-order", "svc", "grp", received);

        Program pub = new Program(Map.of("com_lormevio_onemq_log", "false"),
                Pub.class, host, "pub-order", "one", "two", "three");
        assertEquals(0, pub.process.waitFor());
        assertEquals("one", received.next(5));
        assertEquals("two", received.next(5));
        assertEquals("three", received.next(5));
        // logging is off
        assertTrue(pub.lines().stream().noneMatch(line -> line.startsWith("{")), pub.lines().toString());

        Program empty = new Program(Map.of(), Pub.class, host, "", "lost");
        assertNotEquals(0, empty.process.waitFor());
        assertNotNull(empty.await("Invalid subject", 5));
        // host, subject and one message are enough
        assertNull(empty.await("^Usage", 0));
    }

    @Test
    void subPrintsEachMessageUntilTheStreamCompletes() throws Exception {
        Program sub = new Program(Map.of(), Sub.class, host, "sub-print", "svc", "grp");
        try {
            // Waits up to 30 s for the line carrying the subscription's UUID and clientID; group 1
            // prefixes each printed message and group 2 lets the test unsubscribe that same
            // client.
            Matcher started = sub.await("\"UUID\" : \"([^\"]+)\".*\"clientID\" : \"([^\"]+)\"", 30);
            assertNotNull(started);
            publishUntil(sub, "sub-print", "hello", "^" + started.group(1) + " : hello$");

            // the server completes the stream when that client unsubscribes
            Subscription s = new Subscription("sub-print", "svc", "grp", null);
            // The unsubscribe request names the program's client by this ID.
            s.setClientID(started.group(2));
            client.unsubscribe(s);
            assertTrue(sub.process.waitFor(20, TimeUnit.SECONDS));
        } finally {
            sub.process.destroyForcibly();
        }
    }

    @Test
    void subMultPrintsBothSubjectsAndDropsHuey01AfterAMinute() throws Exception {
        Program sub = new Program(Map.of(), SubMult.class, host, "ignored", "svc", "mult");
        try {
            publishUntil(sub, "huey01", "first", "^huey01 : first$");
            publishUntil(sub, "huey02", "first", "^huey02 : first$");

            // The 90 s wait covers the minute after which huey01 is dropped, with room to spare.
            assertNotNull(sub.await("^UNSUBSCRIBE FROM: huey01$", 90));
            assertNotNull(sub.await("onemq subscription stopped", 10));
            client.publish("huey01", "late");
            client.publish("huey02", "late");
            assertNotNull(sub.await("^huey02 : late$", 10));
            List<String> lines = sub.lines();
            // huey02's late message being printed shows both late publishes went through, yet
            // huey01's must not appear.
            assertFalse(lines.contains("huey01 : late"), lines.toString());
        } finally {
            sub.process.destroyForcibly();
        }
    }
}
