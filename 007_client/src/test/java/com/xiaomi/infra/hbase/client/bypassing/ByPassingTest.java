package com.xiaomi.infra.hbase.client.bypassing;

import static org.junit.jupiter.api.Assertions.*;

import com.xiaomi.infra.hbase.client.HBaseClient;
import com.xiaomi.infra.hbase.client.HBaseClientInterface;
import com.xiaomi.infra.hbase.client.HException;
import com.xiaomi.infra.hbase.client.bypassing.thrift.generated.LogEntry;
import com.xiaomi.infra.hbase.client.bypassing.thrift.generated.ResultCode;
import com.xiaomi.infra.hbase.client.bypassing.thrift.generated.scribe;
import com.xiaomi.infra.hbase.client.server.ScribeServiceBase;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Condition;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ByPassingTest {
  static final byte[] F = Bytes.toBytes("f");
  static final byte[] Q = Bytes.toBytes("q");
  /**
   * Filled by the server's worker threads and drained by next(), so entries come out in the order
   * the server received them; the queue is static and shared by every test of the class.
   */
  static final BlockingQueue<LogEntry> received = new LinkedBlockingQueue<>();
  static int port;

  @BeforeAll
  static void startScribeServer() throws Exception {
    // Port 0 lets the OS pick a free port, which is read back before serving starts so the client
    // configuration and the raw Thrift client can both use it.
    TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
    port = socket.getServerSocket().getLocalPort();
    // The framed transport factory here must match the framing of anything that connects; the raw
    // client in fb303CallsAreRefused wraps its socket in TFramedTransport for this reason.
    TThreadPoolServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
        .processor(new scribe.Processor<>(new ScribeServiceBase() {
          @Override
          public ResultCode Log(List<LogEntry> messages) {
            // All entries of one Log call are queued before OK is returned, so a batch is never
            // split in the queue.
            received.addAll(messages);
            return ResultCode.OK;
          }
        })).transportFactory(new TFramedTransport.Factory())
        .executorService(Executors.newCachedThreadPool(Threads.newDaemonThreadFactory("scribe"))));
    // serve() blocks until the server stops, so it runs on its own thread; a daemon thread does
    // not keep the JVM alive after the tests end.
    Threads.newDaemonThreadFactory("serve").newThread(server::serve).start();
  }

  /**
   * Takes the next received entry, waiting at most 10 seconds; on timeout poll gives null and the
   * getCategory call fails the test with a NullPointerException.
   */
  static ByPassingRequest next() throws Exception {
    LogEntry entry = received.poll(10, TimeUnit.SECONDS);
    // The category must be the one set under HBAES_CLIENT_BYPASSING_CATEGORY_KEY in
    // sampledCallsReachServer.
    assertEquals("test", entry.getCategory());
    ByPassingRequest request = new ByPassingRequest();
    request.decodeFromString(entry.getMessage());
    return request;
  }

  @Test
  void sampledCallsReachServer() throws Exception {
    Configuration conf = HBaseConfiguration.create();
    conf.set(ByPassingSender.HBASE_CLIENT_BYPASSING_SERVER_HOST, "127.0.0.1");
    conf.setInt(ByPassingSender.HBASE_CLEINT_BYPASSING_SERVER_PORT, port);
    conf.set(ByPassingSender.HBAES_CLIENT_BYPASSING_CATEGORY_KEY, "test");
    // Every interface call on the proxy goes to the handler, which runs it on the wrapped
    // HBaseClient.
    HBaseClientInterface client = (HBaseClientInterface) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { HBaseClientInterface.class },
        new ByPassingInvocationHandler(new HBaseClient(conf)));
    client.put("bp", new Put(Bytes.toBytes("r1")).add(F, Q, Bytes.toBytes("v1")));

    ByPassingInvocationHandler.setByPassingPercent(100);
    // The value v1 read back shows the earlier put did run on the client, even though it was not
    // sent to the server.
    Result result = client.get("bp", new Get(Bytes.toBytes("r1")));
    assertEquals("v1", Bytes.toString(result.getValue(F, Q)));
    client.scan("bp", new Scan(), 5);
    // an HException of the client comes out as it is
    HException e = assertThrows(HException.class, () -> client.max("bp", new Scan().addFamily(F).addFamily(Q)));
    assertEquals("max method of AggregationClient fail", e.getMessage());

    // the put, made at percent 0, was not sent: the get comes first
    ByPassingRequest get = next();
    // Resolving the decoded request must give exactly the interface method with parameters
    // (String, Get).
    assertEquals(HBaseClientInterface.class.getMethod("get", String.class, Get.class),
        ByPassingRequest.reflectHBaseClientIntefaceMethod(get));
    assertEquals("bp", get.getArgs()[0]);
    assertArrayEquals(Bytes.toBytes("r1"), ((Get) get.getArgs()[1]).getRow());
    ByPassingRequest scan = next();
    assertEquals("scan", scan.getMethodName());
    // The limit 5 comes back boxed as an Integer, which assertEquals compares with the boxed
    // literal.
    assertEquals(5, scan.getArgs()[2]);
    assertEquals("max", next().getMethodName());
  }

  /**
   * Encodes a request for the method and arguments, decodes it into a fresh request, checks that
   * the method resolves back to the same one, and returns the decoded arguments.
   */
  static Object[] roundTrip(Method method, Object... args) throws Exception {
    ByPassingRequest request = new ByPassingRequest();
    request.decodeFromString(new ByPassingRequest(method, args).encodeToString());
    assertEquals(method, ByPassingRequest.reflectHBaseClientIntefaceMethod(request));
    return request.getArgs();
  }

  @Test
  void requestsDecodeWithTheirDeclaredTypes() throws Exception {
    Class<?> c = HBaseClientInterface.class;
    byte[] row = Bytes.toBytes("r");
    // Covers an enum argument and a null byte[] value next to a Put, whose cell value must survive
    // inside its family map.
    Object[] args = roundTrip(c.getMethod("checkAndPut", String.class, byte[].class, byte[].class,
        byte[].class, CompareOp.class, byte[].class, Put.class), "t", row, F, Q, CompareOp.GREATER,
        null, new Put(row).add(F, Q, row));
    assertEquals(CompareOp.GREATER, args[4]);
    assertNull(args[5]);
    assertArrayEquals(row, ((Put) args[6]).getFamilyMap().get(F).get(Q));

    // new Scan(row, F) has start row "r" and stop row "f"; the primitive byte 2, a null Long and
    // the primitive int 100 must come back as Byte 2, null and Integer 100.
    args = roundTrip(c.getMethod("bulkDelete", String.class, Scan.class, byte.class, Long.class,
        int.class), "t", new Scan(row, F), (byte) 2, null, 100);
    assertArrayEquals(F, ((Scan) args[1]).getStopRow());
    assertEquals(Arrays.asList((byte) 2, null, 100), Arrays.asList(args).subList(2, 5));

    // A mixed list of a Put and a Delete checks that each element keeps its own subtype and is not
    // decoded as the list's common type.
    List<Mutation> mutations = new ArrayList<>(Arrays.asList(new Put(row), new Delete(row)));
    args = roundTrip(c.getMethod("mutateRowsWithConditions", String.class, List.class, List.class),
        "t", mutations, Arrays.asList(new Condition(row, F, Q, null)));
    assertInstanceOf(Delete.class, ((List<?>) args[1]).get(1));
    // A Condition with a null value must come back with that null, as its toString shows.
    assertEquals("r/f:q EQUAL null", ((List<?>) args[2]).get(0).toString());

    // A negative primitive long must come back as the Long -3.
    args = roundTrip(c.getMethod("incrementColumnValue", String.class, byte[].class, byte[].class,
        byte[].class, long.class), "t", row, F, Q, -3L);
    assertEquals(-3L, args[4]);
  }

  @Test
  void fb303CallsAreRefused() throws Exception {
    // Framed to match the server's transport factory; getStatus is not the Log call, and the
    // server answers it with an application exception that the client rethrows.
    TFramedTransport transport = new TFramedTransport(new TSocket("127.0.0.1", port));
    transport.open();
    scribe.Client client = new scribe.Client(new TBinaryProtocol(transport));
    assertThrows(TApplicationException.class, client::getStatus);
    transport.close();
  }
}
