package com.lormevio.main;

import com.lormevio.onemq.OneMQ;
import com.lormevio.onemq.OneMQClient;
import com.lormevio.onemq.Subscription;
import com.lormevio.onemq.SubscriptionHandler;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

public class SubMult {
    public static void main(String[] args) throws Exception {
        // With fewer than four arguments the usage text is printed and it stops. The subject
        // argument is read but the subjects subscribed to are fixed in the code.
        if (args.length < 4) {
            System.out.println("Usage: Sub <host> <subject> <serviceID> <groupID>");
            System.exit(1);
        }

        String host = args[0];
        String subject = args[1];
        String serviceID = args[2];
        String groupID = args[3];

        OneMQClient client = new OneMQ();
        client.connect(host, "", "");

        SubscriptionHandler handler = new SubMsgHandlerMult();
        try {
            Subscription s1 = client.subscribe("huey01", serviceID, groupID, handler);
            Subscription s2 = client.subscribe("huey02", serviceID, groupID, handler);

            boolean r1 = false;
            boolean r2 = false;
            // Sets the moment, 60 seconds from now, after which huey01 is dropped.
            Instant unsubscribeAt = Instant.now().plus(60, ChronoUnit.SECONDS);
            boolean shouldUnsubscribe = true;
            // Each pass waits up to 5 seconds on each latch in turn, so one pass can take 10
            // seconds.
            do {
                r1 = s1.getLatch().await(5, TimeUnit.SECONDS);
                r2 = s2.getLatch().await(5, TimeUnit.SECONDS);

                // The flag shouldUnsubscribe makes the unsubscribe happen only once. The loop still
                // waits on s1's latch afterwards.
                if (shouldUnsubscribe && Instant.now().isAfter(unsubscribeAt)) {
                    System.out.println("UNSUBSCRIBE FROM: huey01");
                    client.unsubscribe(s1);
                    shouldUnsubscribe = false;
                }
            } while (!r1 || !r2);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        client.close();
    }
}
