/*
 * Defines the client and server bindings for a five-method gRPC service named "Shotgun". Publish,
 * Ack, Unack and Unsubscribe are unary calls, and Consume is server-streaming, returning a stream
 * of Message. Each call has a method descriptor that is built on first use and cached in a
 * volatile static field. That descriptor is shared by three client stub styles (callback,
 * blocking, future) and by the server base class. On the server, bindService routes each incoming
 * call through MethodHandlers, which switches on an integer id to the matching overridable method.
 * No call order is required, and every getter can be called from any thread.
 */
package d3sw.shotgun.shotgunpb;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncServerStreamingCall;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingServerStreamingCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncServerStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

public final class ShotgunGrpc {

  /**
   * The private constructor means the class is only a holder for static members and nested types.
   */
  private ShotgunGrpc() {}

  /**
   * Used in the RpcMethod annotations and the service descriptor builder. The method descriptors
   * pass the literal "Shotgun" to generateFullMethodName instead, so renaming the service means
   * changing both places.
   */
  public static final String SERVICE_NAME = "Shotgun";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest,
      d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse> getPublishMethod;

  /**
   * Returns the unary Publish descriptor, building it once with double-checked locking. Later
   * calls return the same instance, so every stub and the server binding share one object.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Publish",
      requestType = d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest.class,
      responseType = d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest,
      d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse> getPublishMethod() {
    // Reads the volatile field into a local once, so the common already-built path costs a single
    // volatile read and returns a value that cannot change under it.
    io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest, d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse> getPublishMethod;
    // This first check runs without a lock. Once the descriptor exists, callers never contend on
    // the class monitor.
    if ((getPublishMethod = ShotgunGrpc.getPublishMethod) == null) {
      // Locks on the class object, the same monitor used by every other descriptor getter and by
      // getServiceDescriptor, so only one thread builds at a time.
      synchronized (ShotgunGrpc.class) {
        // Checks again under the lock, because another thread may have built and published the
        // descriptor between the unlocked check and acquiring the monitor; without this a second
        // instance could be created.
        if ((getPublishMethod = ShotgunGrpc.getPublishMethod) == null) {
          // Writes the field and the local together. The volatile write publishes a fully built
          // descriptor to other threads. The full name becomes "Shotgun/Publish", and the protobuf
          // marshallers are derived from the default message instances.
          ShotgunGrpc.getPublishMethod = getPublishMethod = 
              io.grpc.MethodDescriptor.<d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest, d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "Shotgun", "Publish"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ShotgunMethodDescriptorSupplier("Publish"))
                  .build();
          }
        }
     }
     // Returns the local rather than re-reading the field, so the caller gets exactly the value
     // checked or built above.
     return getPublishMethod;
  }

  /**
   * Cache for the Consume descriptor. It stays null until getConsumeMethod first runs and is never
   * reset afterwards.
   */
  private static volatile io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest,
      d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message> getConsumeMethod;

  /**
   * Returns the Consume descriptor. Its SERVER_STREAMING type must agree with the streaming
   * helpers used for it in the stubs and in bindService, or calls would be handled with the wrong
   * shape.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Consume",
      requestType = d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest.class,
      responseType = d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest,
      d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message> getConsumeMethod() {
    io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest, d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message> getConsumeMethod;
    if ((getConsumeMethod = ShotgunGrpc.getConsumeMethod) == null) {
      synchronized (ShotgunGrpc.class) {
        if ((getConsumeMethod = ShotgunGrpc.getConsumeMethod) == null) {
          // Built the same way as Publish, but the response marshaller is for Message and the type
          // is SERVER_STREAMING, so one request can yield many responses on the wire.
          ShotgunGrpc.getConsumeMethod = getConsumeMethod = 
              io.grpc.MethodDescriptor.<d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest, d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(
                  "Shotgun", "Consume"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message.getDefaultInstance()))
                  .setSchemaDescriptor(new ShotgunMethodDescriptorSupplier("Consume"))
                  .build();
          }
        }
     }
     return getConsumeMethod;
  }

  /**
   * Cache for the Ack descriptor, filled once by getAckMethod under the class monitor.
   */
  private static volatile io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest,
      d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse> getAckMethod;

  /**
   * Returns the unary Ack descriptor, built lazily with the same double-checked pattern as
   * Publish.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Ack",
      requestType = d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest.class,
      responseType = d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest,
      d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse> getAckMethod() {
    io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest, d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse> getAckMethod;
    if ((getAckMethod = ShotgunGrpc.getAckMethod) == null) {
      synchronized (ShotgunGrpc.class) {
        if ((getAckMethod = ShotgunGrpc.getAckMethod) == null) {
          // The full name becomes "Shotgun/Ack", and the schema supplier looks up the method by
          // the exact name "Ack".
          ShotgunGrpc.getAckMethod = getAckMethod = 
              io.grpc.MethodDescriptor.<d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest, d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "Shotgun", "Ack"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ShotgunMethodDescriptorSupplier("Ack"))
                  .build();
          }
        }
     }
     return getAckMethod;
  }

  /**
   * Cache for the Unack descriptor, filled once by getUnackMethod.
   */
  private static volatile io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest,
      d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse> getUnackMethod;

  /**
   * Returns the unary Unack descriptor, built lazily with the same locking pattern as the other
   * getters.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Unack",
      requestType = d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest.class,
      responseType = d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest,
      d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse> getUnackMethod() {
    io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest, d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse> getUnackMethod;
    if ((getUnackMethod = ShotgunGrpc.getUnackMethod) == null) {
      synchronized (ShotgunGrpc.class) {
        if ((getUnackMethod = ShotgunGrpc.getUnackMethod) == null) {
          // The full name becomes "Shotgun/Unack". The request and response marshallers come from
          // the UnackRequest and UnackResponse default instances.
          ShotgunGrpc.getUnackMethod = getUnackMethod = 
              io.grpc.MethodDescriptor.<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest, d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "Shotgun", "Unack"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ShotgunMethodDescriptorSupplier("Unack"))
                  .build();
          }
        }
     }
     return getUnackMethod;
  }

  /**
   * Cache for the Unsubscribe descriptor, filled once by getUnsubscribeMethod.
   */
  private static volatile io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest,
      d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse> getUnsubscribeMethod;

  /**
   * Returns the unary Unsubscribe descriptor, built lazily under the shared class monitor.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Unsubscribe",
      requestType = d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest.class,
      responseType = d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest,
      d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse> getUnsubscribeMethod() {
    io.grpc.MethodDescriptor<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest, d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse> getUnsubscribeMethod;
    if ((getUnsubscribeMethod = ShotgunGrpc.getUnsubscribeMethod) == null) {
      synchronized (ShotgunGrpc.class) {
        if ((getUnsubscribeMethod = ShotgunGrpc.getUnsubscribeMethod) == null) {
          // The full name becomes "Shotgun/Unsubscribe". The schema supplier's method name must
          // match the protobuf method name for lookups to find it.
          ShotgunGrpc.getUnsubscribeMethod = getUnsubscribeMethod = 
              io.grpc.MethodDescriptor.<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest, d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "Shotgun", "Unsubscribe"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse.getDefaultInstance()))
                  .setSchemaDescriptor(new ShotgunMethodDescriptorSupplier("Unsubscribe"))
                  .build();
          }
        }
     }
     return getUnsubscribeMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ShotgunStub newStub(io.grpc.Channel channel) {
    // Each call wraps the channel in a new stub with default call options. AbstractStub methods
    // such as withDeadline return copies through build rather than changing this stub.
    return new ShotgunStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ShotgunBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Like newStub, but its calls block the calling thread until results arrive.
    return new ShotgunBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ShotgunFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Wraps the channel in a stub whose unary calls return futures. Consume is not offered here.
    return new ShotgunFutureStub(channel);
  }

  /**
   * Server-side base class. Subclasses override the methods they serve, and any method left alone
   * answers with an UNIMPLEMENTED status. bindService is final, so the routing from descriptors to
   * these methods cannot be changed by subclasses.
   */
  public static abstract class ShotgunImplBase implements io.grpc.BindableService {

    public void publish(d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest request,
        io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse> responseObserver) {
      // The default fails the call through the observer with UNIMPLEMENTED instead of throwing, so
      // the client gets a proper status.
      asyncUnimplementedUnaryCall(getPublishMethod(), responseObserver);
    }

    public void consume(d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest request,
        io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message> responseObserver) {
      // The unary unimplemented helper also serves this streaming method, because it only closes
      // the response observer with an error.
      asyncUnimplementedUnaryCall(getConsumeMethod(), responseObserver);
    }

    public void ack(d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest request,
        io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getAckMethod(), responseObserver);
    }

    public void unack(d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest request,
        io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getUnackMethod(), responseObserver);
    }

    public void unsubscribe(d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest request,
        io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse> responseObserver) {
      asyncUnimplementedUnaryCall(getUnsubscribeMethod(), responseObserver);
    }

    /**
     * Builds the server definition by pairing each descriptor with a MethodHandlers that carries
     * this instance and a method id. The wrapper (unary or server-streaming) must match each
     * descriptor's type. The builder checks the added methods against getServiceDescriptor, so
     * adding a method in one place but not the other makes build fail.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getPublishMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest,
                d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse>(
                  this, METHODID_PUBLISH)))
          .addMethod(
            getConsumeMethod(),
            asyncServerStreamingCall(
              new MethodHandlers<
                d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest,
                d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message>(
                  this, METHODID_CONSUME)))
          .addMethod(
            getAckMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest,
                d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse>(
                  this, METHODID_ACK)))
          .addMethod(
            getUnackMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest,
                d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse>(
                  this, METHODID_UNACK)))
          .addMethod(
            getUnsubscribeMethod(),
            asyncUnaryCall(
              new MethodHandlers<
                d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest,
                d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse>(
                  this, METHODID_UNSUBSCRIBE)))
          .build();
    }
  }

  /**
   * Asynchronous client stub. Each call returns at once, and results arrive on the StreamObserver
   * passed in.
   */
  public static final class ShotgunStub extends io.grpc.stub.AbstractStub<ShotgunStub> {
    private ShotgunStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Used by build so that copies keep the channel and carry changed call options.
     */
    private ShotgunStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this to make a configured copy, for example when a deadline or a
     * credential is added.
     */
    @java.lang.Override
    protected ShotgunStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ShotgunStub(channel, callOptions);
    }

    public void publish(d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest request,
        io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse> responseObserver) {
      // Creates a new ClientCall for each invocation with the stub's current options. The observer
      // gets one onNext then onCompleted, or a single onError.
      asyncUnaryCall(
          getChannel().newCall(getPublishMethod(), getCallOptions()), request, responseObserver);
    }

    public void consume(d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest request,
        io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message> responseObserver) {
      // The observer may get any number of onNext calls, one per Message, before onCompleted or
      // onError.
      asyncServerStreamingCall(
          getChannel().newCall(getConsumeMethod(), getCallOptions()), request, responseObserver);
    }

    public void ack(d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest request,
        io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse> responseObserver) {
      // Starts the Ack call without waiting. The outcome arrives only through responseObserver.
      asyncUnaryCall(
          getChannel().newCall(getAckMethod(), getCallOptions()), request, responseObserver);
    }

    public void unack(d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest request,
        io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse> responseObserver) {
      // Starts the Unack call without waiting, on a fresh ClientCall using this stub's options.
      asyncUnaryCall(
          getChannel().newCall(getUnackMethod(), getCallOptions()), request, responseObserver);
    }

    public void unsubscribe(d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest request,
        io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse> responseObserver) {
      // Starts the Unsubscribe call without waiting, on a fresh ClientCall using this stub's
      // options.
      asyncUnaryCall(
          getChannel().newCall(getUnsubscribeMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Blocking client stub. Every call runs on the caller's thread and reports failures as
   * StatusRuntimeException.
   */
  public static final class ShotgunBlockingStub extends io.grpc.stub.AbstractStub<ShotgunBlockingStub> {
    private ShotgunBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Used by build so that copies keep the channel and carry changed call options.
     */
    private ShotgunBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this to make a configured copy of the blocking stub.
     */
    @java.lang.Override
    protected ShotgunBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ShotgunBlockingStub(channel, callOptions);
    }

    public d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse publish(d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest request) {
      // Blocks until the server replies or the call fails, for instance when a deadline set
      // through the call options runs out.
      return blockingUnaryCall(
          getChannel(), getPublishMethod(), getCallOptions(), request);
    }

    public java.util.Iterator<d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message> consume(
        d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest request) {
      // Returns an iterator over the streamed messages. hasNext and next can block while waiting
      // for the next Message, and a failed stream surfaces as a StatusRuntimeException from the
      // iterator.
      return blockingServerStreamingCall(
          getChannel(), getConsumeMethod(), getCallOptions(), request);
    }

    public d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse ack(d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest request) {
      // Blocks for the AckResponse, and throws on a non-OK status.
      return blockingUnaryCall(
          getChannel(), getAckMethod(), getCallOptions(), request);
    }

    public d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse unack(d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest request) {
      // Blocks for the UnackResponse, and throws on a non-OK status.
      return blockingUnaryCall(
          getChannel(), getUnackMethod(), getCallOptions(), request);
    }

    public d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse unsubscribe(d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest request) {
      // Blocks for the UnsubscribeResponse, and throws on a non-OK status.
      return blockingUnaryCall(
          getChannel(), getUnsubscribeMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future-based client stub. It covers only the four unary methods, since a single future cannot
   * represent the Consume stream.
   */
  public static final class ShotgunFutureStub extends io.grpc.stub.AbstractStub<ShotgunFutureStub> {
    private ShotgunFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Used by build so that copies keep the channel and carry changed call options.
     */
    private ShotgunFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this to make a configured copy of the future stub.
     */
    @java.lang.Override
    protected ShotgunFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ShotgunFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse> publish(
        d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest request) {
      // Returns a ListenableFuture that completes with the response, or fails with the call's
      // status exception. Cancelling the future cancels the call.
      return futureUnaryCall(
          getChannel().newCall(getPublishMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse> ack(
        d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest request) {
      // Returns a future for the Ack reply. Nothing blocks until the caller waits on it.
      return futureUnaryCall(
          getChannel().newCall(getAckMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse> unack(
        d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest request) {
      // Returns a future for the Unack reply, on a new ClientCall.
      return futureUnaryCall(
          getChannel().newCall(getUnackMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse> unsubscribe(
        d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest request) {
      // Returns a future for the Unsubscribe reply, on a new ClientCall.
      return futureUnaryCall(
          getChannel().newCall(getUnsubscribeMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids only link bindService to the switch in MethodHandlers. They must stay distinct, and
   * each must appear in both places.
   */
  private static final int METHODID_PUBLISH = 0;
  private static final int METHODID_CONSUME = 1;
  private static final int METHODID_ACK = 2;
  private static final int METHODID_UNACK = 3;
  private static final int METHODID_UNSUBSCRIBE = 4;

  /**
   * A single handler class implements all four ServerCalls method shapes, so bindService can pass
   * it to either wrapper. Only the request-taking invoke is reached, because the service has no
   * client-streaming or bidirectional methods.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service instance that receives dispatched calls. It is set once per handler by
     * bindService.
     */
    private final ShotgunImplBase serviceImpl;
    /**
     * Chooses the target method in invoke. For example, 2 sends the call to ack.
     */
    private final int methodId;

    MethodHandlers(ShotgunImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Serves both the unary and server-streaming calls. The unchecked casts hold because
     * bindService pairs each id with the descriptor of matching types; for example, id 1 pairs
     * with ConsumeRequest and a Message observer.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_PUBLISH:
          serviceImpl.publish((d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest) request,
              (io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishResponse>) responseObserver);
          break;
        case METHODID_CONSUME:
          serviceImpl.consume((d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest) request,
              (io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message>) responseObserver);
          break;
        case METHODID_ACK:
          serviceImpl.ack((d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest) request,
              (io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckResponse>) responseObserver);
          break;
        case METHODID_UNACK:
          serviceImpl.unack((d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest) request,
              (io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackResponse>) responseObserver);
          break;
        case METHODID_UNSUBSCRIBE:
          serviceImpl.unsubscribe((d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest) request,
              (io.grpc.stub.StreamObserver<d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeResponse>) responseObserver);
          break;
        // Only reached if a handler is created with an id that has no case here.
        default:
          throw new AssertionError();
      }
    }

    /**
     * The entry point for client-streaming and bidirectional calls. No such method is bound here,
     * so it only has the default branch.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Gives the protobuf schema for the service to tooling that reads schema descriptors, starting
   * from the file descriptor held by ShotgunOuterClass.
   */
  private static abstract class ShotgunBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ShotgunBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return d3sw.shotgun.shotgunpb.ShotgunOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Finds the service by the literal name "Shotgun" in that file. The protobuf lookup returns
      // null when no service has that name.
      return getFileDescriptor().findServiceByName("Shotgun");
    }
  }

  /**
   * File-level supplier, attached to the service descriptor in getServiceDescriptor.
   */
  private static final class ShotgunFileDescriptorSupplier
      extends ShotgunBaseDescriptorSupplier {
    ShotgunFileDescriptorSupplier() {}
  }

  /**
   * Per-method supplier, attached to each method descriptor so tooling can resolve that method's
   * protobuf schema.
   */
  private static final class ShotgunMethodDescriptorSupplier
      extends ShotgunBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Must equal the protobuf method name exactly, as in "Consume", or getMethodDescriptor finds
     * nothing.
     */
    private final String methodName;

    ShotgunMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Goes from file to service to method on each call, so any failure in the service lookup
      // also affects this lookup.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the whole service descriptor. It is built once and shared by bindService and any
   * external callers.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Builds the service descriptor once, holding all five method descriptors plus the file schema
   * supplier. Inside the lock it calls the descriptor getters, which lock the same class monitor
   * again; Java monitors are reentrant, so this does not deadlock.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ShotgunGrpc.class) {
        // Re-reads under the lock so that a descriptor another thread built meanwhile is reused
        // instead of replaced.
        result = serviceDescriptor;
        if (result == null) {
          // The five methods listed here must be the same ones that bindService registers, because
          // the server definition is checked against this descriptor.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ShotgunFileDescriptorSupplier())
              .addMethod(getPublishMethod())
              .addMethod(getConsumeMethod())
              .addMethod(getAckMethod())
              .addMethod(getUnackMethod())
              .addMethod(getUnsubscribeMethod())
              .build();
        }
      }
    }
    return result;
  }
}
