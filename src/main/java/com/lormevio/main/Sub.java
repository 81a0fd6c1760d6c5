/*
 * Command-line subscriber that connects to the given host with empty credentials and subscribes to
 * one subject with the given service and group IDs, printing messages through SubMsgHandler. It
 * then blocks on the subscription's latch. An exception from subscribing or waiting is printed by
 * its message, and the client is still closed.
 */
package com.lormevio.main;

import com.lormevio.onemq.OneMQ;
import com.lormevio.onemq.OneMQClient;
import com.lormevio.onemq.Subscription;
import com.lormevio.onemq.SubscriptionHandler;

import java.util.concurrent.TimeUnit;

public class Sub {
    public static void main(String[] args) throws Exception {
        // With fewer than four arguments the usage text is printed and it stops.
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

        SubscriptionHandler handler = new SubMsgHandler();
        try {
            Subscription s = client.subscribe(subject, serviceID, groupID, handler);
            boolean result = false;
            // await returns false on each 5-second timeout, so the loop keeps waiting until the
            // latch count reaches zero.
            do {
                result = s.getLatch().await(5, TimeUnit.SECONDS);
            } while (!result);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        client.close();
    }
}
