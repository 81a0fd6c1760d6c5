/*
 * Runs a minimal UDP DNS server on a loopback port that answers from a fixed map of SRV records,
 * and points dnsjava's default resolver at it through the dns.server property while this class's
 * tests run. The tests check how SRV.getAll, getFirst and getOne resolve a name with two records
 * and an unknown name, and that OneMQ clients reach the base class's server by an SRV name.
 */
package com.lormevio;

import static org.junit.jupiter.api.Assertions.*;

import com.lormevio.onemq.OneMQ;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;

class SRVTest extends Shotgun {
    static DatagramSocket dns;
    static Map<Name, List<SRVRecord>> records;
    static String dnsServer;

    /**
     * Builds an IN record with a 60 s TTL, priority 1 and weight 1; the names passed in end with a
     * dot, so they parse as absolute names.
     */
    static SRVRecord srv(String name, int port, String target) throws Exception {
        return new SRVRecord(Name.fromString(name), DClass.IN, 60, 1, 1, port, Name.fromString(target));
    }

    @BeforeAll
    static void start() throws Exception {
        // JUnit runs the base class's @BeforeAll first, so server is already started here and its
        // port can go into the _shotgun record.
        records = Map.of(
                Name.fromString("_two._tcp.onemq.test."),
                List.of(srv("_two._tcp.onemq.test.", 4222, "mq1.onemq.test."),
                        srv("_two._tcp.onemq.test.", 4223, "mq2.onemq.test.")),
                Name.fromString("_shotgun._tcp.onemq.test."),
                List.of(srv("_shotgun._tcp.onemq.test.", server.getPort(), "localhost.")));

        // a DNS server on a free loopback port that answers the SRV queries from the records above
        dns = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            byte[] buf = new byte[512];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    dns.receive(packet);
                    Message query = new Message(Arrays.copyOf(buf, packet.getLength()));
                    // The reply keeps the query's ID so the resolver can match it, then QR marks
                    // it as a response and the question is repeated; records are chosen by name
                    // alone, whatever type was asked.
                    Message answer = new Message(query.getHeader().getID());
                    answer.getHeader().setFlag(Flags.QR);
                    answer.addRecord(query.getQuestion(), Section.QUESTION);
                    List<SRVRecord> found = records.getOrDefault(query.getQuestion().getName(), List.of());
                    found.forEach(r -> answer.addRecord(r, Section.ANSWER));
                    // A name missing from the map, such as _none._tcp.onemq.test., gets no answers
                    // and NXDOMAIN, which the second test expects to end as null.
                    if (found.isEmpty()) {
                        answer.getHeader().setRcode(Rcode.NXDOMAIN);
                    }
                    byte[] wire = answer.toWire();
                    dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                // the socket is closed
            }
        });
        serve.setDaemon(true);
        serve.start();

        // Kept so that stop can put the earlier value back.
        dnsServer = System.getProperty("dns.server");
        System.setProperty("dns.server", dns.getLocalAddress().getHostAddress() + ":" + dns.getLocalPort());
        // ResolverConfig re-reads the property and Lookup rebuilds its default resolver, so later
        // lookups in this JVM go to the loopback server.
        ResolverConfig.refresh();
        Lookup.refreshDefault();
    }

    @AfterAll
    static void stop() {
        System.setProperty("dns.server", dnsServer);
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        dns.close();
    }

    @Test
    void resolvesEveryRecordOfAName() {
        // dnsjava turns the order of a record set round from one lookup to the next
        List<String> all = SRV.getAll("_two._tcp.onemq.test");
        assertEquals(2, all.size());
        assertEquals(Set.of("mq1.onemq.test:4222", "mq2.onemq.test:4223"), Set.copyOf(all));
        // Only membership is checked here, not which of the two entries getFirst or getOne picks.
        assertTrue(all.contains(SRV.getFirst("_two._tcp.onemq.test")));
        assertTrue(all.contains(SRV.getOne("_two._tcp.onemq.test")));
    }

    @Test
    void aNameWithNoRecordGivesNull() {
        assertNull(SRV.getAll("_none._tcp.onemq.test"));
        assertNull(SRV.getFirst("_none._tcp.onemq.test"));
        assertNull(SRV.getOne("_none._tcp.onemq.test"));
    }

    @Test
    void clientsConnectByAnSrvName() throws Exception {
        OneMQ subscriber = connect("_shotgun._tcp.onemq.test");
        Received received = new Received();
        subscriber.subscribe("by-srv", "svc", "grp", received);
        OneMQ publisher = connect("_shotgun._tcp.onemq.test");
        publisher.publish("by-srv", "found");
        assertEquals("found", received.next(5));
        subscriber.close();
        publisher.close();
    }
}
