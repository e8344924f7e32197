package examples;

import com.xiaomi.infra.hbase.client.HBaseClient;
import com.xiaomi.infra.hbase.client.HBaseClientInterface;
import com.xiaomi.infra.hbase.client.bypassing.ByPassingInvocationHandler;
import com.xiaomi.infra.hbase.client.bypassing.ByPassingRequest;
import com.xiaomi.infra.hbase.client.bypassing.ByPassingSender;
import com.xiaomi.infra.hbase.client.bypassing.thrift.generated.LogEntry;
import com.xiaomi.infra.hbase.client.bypassing.thrift.generated.ResultCode;
import com.xiaomi.infra.hbase.client.bypassing.thrift.generated.scribe;
import com.xiaomi.infra.hbase.client.server.ScribeServiceBase;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.thrift.TException;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;

/** Sends a put, a get and a scan through the bypassing proxy to a scribe server on 127.0.0.1. */
public class ByPassingExample {
  /**
   * Three counts, one for each call made in main; a call that does not reach the server or fails
   * to decode leaves await returning false.
   */
  static final CountDownLatch RECEIVED = new CountDownLatch(3);

  static class PrintingScribeServer extends ScribeServiceBase {
    @Override
    public ResultCode Log(List<LogEntry> messages) throws TException {
      // Each entry of a batch is decoded and printed on its own; a decoding failure is rethrown as
      // a TException, which skips this entry's countDown and ends the batch.
      for (LogEntry entry : messages) {
        try {
          ByPassingRequest request = new ByPassingRequest();
          request.decodeFromString(entry.getMessage());
          Method method = ByPassingRequest.reflectHBaseClientIntefaceMethod(request);
          StringBuilder text = new StringBuilder(method.getName()).append('(');
          for (int i = 0; i < request.getArgs().length; i++) {
            // Parameter types come from the resolved method and are paired with the arguments by
            // index, e.g. get prints "get(String bypassing_example, Get row row1)".
            text.append(i == 0 ? "" : ", ").append(method.getParameterTypes()[i].getSimpleName())
                .append(' ').append(show(request.getArgs()[i]));
          }
          System.out.println("server received [" + entry.getCategory() + "] " + text + ")");
        } catch (Exception e) {
          throw new TException(e);
        }
        RECEIVED.countDown();
      }
      return ResultCode.OK;
    }
  }

  /**
   * Put and Get both implement Row, so they print as their row key, e.g. "row row1"; a Scan prints
   * its start row; anything else goes through String.valueOf, so null prints "null".
   */
  static String show(Object arg) {
    if (arg instanceof Row) {
      return "row " + Bytes.toString(((Row) arg).getRow());
    } else if (arg instanceof Scan) {
      return "from " + Bytes.toString(((Scan) arg).getStartRow());
    }
    return String.valueOf(arg);
  }

  public static void main(String[] args) throws Exception {
    TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
    TServer server = new TSimpleServer(new TServer.Args(socket)
        .processor(new scribe.Processor<>(new PrintingScribeServer()))
        .transportFactory(new TFramedTransport.Factory()));
    // A daemon thread, so the serving loop does not keep the JVM alive if main exits early through
    // an exception.
    Thread serving = new Thread(server::serve);
    serving.setDaemon(true);
    serving.start();

    Configuration conf = HBaseConfiguration.create();
    // The sampling percent comes from the configuration here, so every call of this client is
    // sent.
    conf.setInt(ByPassingInvocationHandler.HBASE_CLIENT_BYPASSING_PERCENT_KEY, 100);
    conf.set(ByPassingSender.HBASE_CLIENT_BYPASSING_SERVER_HOST, "127.0.0.1");
    conf.setInt(ByPassingSender.HBASE_CLEINT_BYPASSING_SERVER_PORT, socket.getServerSocket().getLocalPort());
    conf.set(ByPassingSender.HBAES_CLIENT_BYPASSING_CATEGORY_KEY, "example");
    HBaseClientInterface client = (HBaseClientInterface) Proxy.newProxyInstance(
        ByPassingExample.class.getClassLoader(), new Class<?>[] { HBaseClientInterface.class },
        new ByPassingInvocationHandler(new HBaseClient(conf)));

    byte[] f = Bytes.toBytes("f");
    byte[] q = Bytes.toBytes("q");
    client.put("bypassing_example", new Put(Bytes.toBytes("row1")).add(f, q, Bytes.toBytes("v1")));
    byte[] value = client.get("bypassing_example", new Get(Bytes.toBytes("row1"))).getValue(f, q);
    System.out.println("get row1: " + Bytes.toString(value));
    // The scan starts at row key "row" and returns at most 10 rows.
    System.out.println("scan: " + client.scan("bypassing_example", new Scan(Bytes.toBytes("row")), 10).size() + " row(s)");

    // await gives true only if all three counts arrived within 10 seconds.
    System.out.println("all three calls received: " + RECEIVED.await(10, TimeUnit.SECONDS));
    ByPassingInvocationHandler.clearByPassingPercent();
    client.close();
    server.stop();
  }
}
