package com.lormevio.main;

import com.lormevio.onemq.OneMQ;
import com.lormevio.onemq.OneMQClient;

import java.util.concurrent.TimeUnit;

public class Pub {
    public static void main(String[] args) throws Exception {
        // Host, subject and at least one message, else the usage text is printed and it stops.
        if (args.length < 3) {
            System.out.println("Usage: Pub <host> <subject> <messages...>");
            System.exit(1);
        }

        String host = args[0];
        String subject = args[1];

        OneMQClient client = new OneMQ();
        client.connect(host, "", "");

        // Every argument after the subject is published as a separate message, in order.
        for (int i = 2; i < args.length; i++) {
            client.publish(subject, args[i]);
        }

        // Waits before closing so that publishes still in flight are not cut off.
        TimeUnit.SECONDS.sleep(3);

        client.close();
    }
}
