// Stand-in for the Shotgun message server, which can't be had here: a small working server on the
// generated Shotgun service, for tests and local runs on a loopback port. It keeps everything in
// memory and prints one line for each request that it serves.
package shotgun;

import d3sw.shotgun.shotgunpb.ShotgunGrpc;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass.*;

import com.google.protobuf.TextFormat;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShotgunServer extends ShotgunGrpc.ShotgunImplBase {

    // topic -> group name -> group
    private final Map<String, Map<String, Group>> topics = new HashMap<>();

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0])).awaitTermination();
    }

    public static Server start(int port) throws Exception {
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .directExecutor() // requests of one connection are served in the order they arrive
                .addService(new ShotgunServer())
                .build()
                .start();
        System.out.println("shotgun stand-in listening on port " + server.getPort());
        return server;
    }

    private static class Group {
        final Deque<Message> queue = new ArrayDeque<>();
        final List<Consumer> consumers = new ArrayList<>();
        int next;
    }

    private static class Consumer {
        final String clientID;
        final int prefetch;
        final ServerCallStreamObserver<Message> stream;
        final List<Group> groups = new ArrayList<>();
        // delivered, not yet acked: each message with the group that its copy came from
        final List<Delivery> unacked = new ArrayList<>();

        Consumer(String clientID, int prefetch, ServerCallStreamObserver<Message> stream) {
            this.clientID = clientID;
            this.prefetch = Math.max(prefetch, 1);
            this.stream = stream;
        }
    }

    private record Delivery(Message msg, Group group) {
    }

    private static void log(String method, com.google.protobuf.MessageOrBuilder request) {
        System.out.println(method + ": " + TextFormat.printer().shortDebugString(request));
    }

    @Override
    public synchronized void publish(PublishRequest request, StreamObserver<PublishResponse> response) {
        log("Publish", request);
        for (String topic : request.getTopicsList()) {
            for (Group group : topics.getOrDefault(topic, Map.of()).values()) {
                group.queue.add(request.getMessage());
                dispatch(group);
            }
        }
        response.onNext(PublishResponse.getDefaultInstance());
        response.onCompleted();
    }

    @Override
    public synchronized void consume(ConsumeRequest request, StreamObserver<Message> response) {
        log("Consume", request);
        ServerCallStreamObserver<Message> stream = (ServerCallStreamObserver<Message>) response;
        Consumer consumer = new Consumer(request.getClientID(), request.getPrefetchSize(), stream);
        stream.setOnCancelHandler(() -> {
            synchronized (this) {
                detach(consumer);
            }
        });
        for (String topic : request.getTopicsList()) {
            Group group = topics.computeIfAbsent(topic, t -> new HashMap<>())
                    .computeIfAbsent(request.getGroup(), g -> new Group());
            group.consumers.add(consumer);
            consumer.groups.add(group);
            dispatch(group);
        }
    }

    @Override
    public synchronized void ack(AckRequest request, StreamObserver<AckResponse> response) {
        log("Ack", request);
        settle(request.getID(), false);
        response.onNext(AckResponse.getDefaultInstance());
        response.onCompleted();
    }

    @Override
    public synchronized void unack(UnackRequest request, StreamObserver<UnackResponse> response) {
        log("Unack", request);
        settle(request.getID(), true);
        response.onNext(UnackResponse.getDefaultInstance());
        response.onCompleted();
    }

    @Override
    public synchronized void unsubscribe(UnsubscribeRequest request, StreamObserver<UnsubscribeResponse> response) {
        log("Unsubscribe", request);
        List<Consumer> found = new ArrayList<>();
        for (String topic : request.getTopicsList()) {
            Group group = topics.getOrDefault(topic, Map.of()).get(request.getGroup());
            if (group != null) {
                group.consumers.stream().filter(c -> c.clientID.equals(request.getClientID())).forEach(found::add);
            }
        }
        for (Consumer consumer : found) {
            if (detach(consumer)) {
                consumer.stream.onCompleted();
            }
        }
        response.onNext(UnsubscribeResponse.getDefaultInstance());
        response.onCompleted();
    }

    // removes one delivered copy of the message with that ID; an unacked one goes back to its group
    private void settle(String id, boolean requeue) {
        for (Map<String, Group> groups : topics.values()) {
            for (Group g : groups.values()) {
                for (Consumer consumer : g.consumers) {
                    for (int i = 0; i < consumer.unacked.size(); i++) {
                        if (consumer.unacked.get(i).msg().getID().equals(id)) {
                            Delivery delivery = consumer.unacked.remove(i);
                            if (requeue) {
                                delivery.group().queue.addFirst(delivery.msg());
                            }
                            consumer.groups.forEach(this::dispatch);
                            return;
                        }
                    }
                }
            }
        }
    }

    // takes the consumer off its groups and puts its unacked messages back; false if it was gone
    private boolean detach(Consumer consumer) {
        if (consumer.groups.isEmpty()) {
            return false;
        }
        for (Group group : consumer.groups) {
            group.consumers.remove(consumer);
        }
        for (int i = consumer.unacked.size() - 1; i >= 0; i--) {
            Delivery delivery = consumer.unacked.get(i);
            delivery.group().queue.addFirst(delivery.msg());
        }
        List<Group> groups = new ArrayList<>(consumer.groups);
        consumer.groups.clear();
        consumer.unacked.clear();
        groups.forEach(this::dispatch);
        return true;
    }

    // hands the group's queue to its consumers in turn, while they have room under their prefetch
    private void dispatch(Group group) {
        while (!group.queue.isEmpty()) {
            Consumer consumer = null;
            for (int i = 0; i < group.consumers.size() && consumer == null; i++) {
                Consumer c = group.consumers.get((group.next + i) % group.consumers.size());
                if (c.unacked.size() < c.prefetch) {
                    consumer = c;
                    group.next = (group.next + i + 1) % group.consumers.size();
                }
            }
            if (consumer == null) {
                return;
            }
            Message msg = group.queue.poll();
            consumer.unacked.add(new Delivery(msg, group));
            consumer.stream.onNext(msg);
        }
    }
}
