package com.lormevio;

import com.lormevio.onemq.OneMQ;
import com.lormevio.onemq.Subscription;
import com.lormevio.onemq.SubscriptionHandler;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import io.grpc.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import shotgun.ShotgunServer;

/**
 * Tests on the stand-in server in stubs/, started for each test class on a free loopback port, with
 * helpers for its clients and for the programs run in their own JVM.
 */
public abstract class Shotgun {
    /**
     * Shared by all tests of one class; each test class gets its own server and client from
     * startServer.
     */
    protected static Server server;
    protected static String host;
    protected static OneMQ client;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 picks a free port, so host is built from the port actually bound.
        server = ShotgunServer.start(0);
        host = "localhost:" + server.getPort();
        client = connect(host);
    }

    @AfterAll
    static void stopServer() {
        client.close();
        server.shutdownNow();
    }

    /** Connects and brings the connection up, so that its later calls reach the server in order. */
    public static OneMQ connect(String host) throws Exception {
        OneMQ client = new OneMQ();
        client.connect(host, "", "");
        client.publish("warm-up", "");
        return client;
    }

    /** Keeps the messages that a subscription receives. */
    public static class Received implements SubscriptionHandler {
        /**
         * A thread-safe queue, since the handler runs on the client's threads while the test
         * polls.
         */
        public final BlockingQueue<ShotgunOuterClass.Message> messages = new LinkedBlockingQueue<>();

        @Override
        public void handleSubscription(Subscription sub, ShotgunOuterClass.Message msg) throws Exception {
            messages.add(msg);
        }

        /** The next message's content, or null when none comes within the given seconds. */
        public String next(int seconds) throws InterruptedException {
            ShotgunOuterClass.Message msg = messages.poll(seconds, TimeUnit.SECONDS);
            // Content is decoded as UTF-8, whatever the default charset is.
            return msg == null ? null : msg.getContent().toStringUtf8();
        }
    }

    /** A program of com.lormevio.main run as a user runs it, its output read line by line. */
    public static class Program {
        public final Process process;
        private final List<String> lines = new ArrayList<>();

        public Program(Map<String, String> env, Class<?> main, String... args) throws Exception {
            // The child gets this JVM's class path, so it runs the same classes as the test.
            List<String> command = new ArrayList<>(List.of("java", "-Ddns.server=127.0.0.1",
                    "-cp", System.getProperty("java.class.path"), main.getName()));
            command.addAll(List.of(args));
            // Standard error is merged in, so lines written to either stream can be awaited.
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            builder.environment().putAll(env);
            this.process = builder.start();
            // The output is read all the time; a full pipe buffer could otherwise block the child.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        synchronized (lines) {
                            lines.add(line);
                            // Wakes any await waiting for a new line.
                            lines.notifyAll();
                        }
                    }
                } catch (Exception e) {
                    // the program ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** The first match of the regex in a printed line, waiting up to the given seconds. */
        public Matcher await(String regex, int seconds) throws InterruptedException {
            // Deadline in milliseconds, e.g. 5 seconds gives now + 5000.
            long end = System.currentTimeMillis() + seconds * 1000L;
            Pattern pattern = Pattern.compile(regex);
            synchronized (lines) {
                for (int seen = 0; ; ) {
                    for (; seen < lines.size(); seen++) {
                        Matcher m = pattern.matcher(lines.get(seen));
                        if (m.find()) {
                            return m;
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    // With 0 seconds the current lines are checked once and null comes back at
                    // once; this check also keeps wait(0), which would wait without end, from ever
                    // being called.
                    if (left <= 0) {
                        return null;
                    }
                    lines.wait(left);
                }
            }
        }

        public List<String> lines() {
            synchronized (lines) {
                // A copy taken under the lock, so the caller can iterate while the reader keeps
                // appending.
                return new ArrayList<>(lines);
            }
        }
    }
}
