/*
 * Exercises HBaseClient through its public calls and checks the rows, regions, pool statistics and
 * perf counters they leave behind. Before each test setUp writes a config file naming cluster c1
 * and split keys r3,r6 into a fresh temp dir and builds a client from it; two tests build further
 * clients from a Configuration or a znode. Each test writes its own table, and counter keys carry
 * cluster and table, so counts asserted in one test cannot include calls of another.
 */
package com.xiaomi.infra.hbase.client;

import static org.junit.jupiter.api.Assertions.*;

import com.xiaomi.common.perfcounter.PerfCounter;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Condition;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.AggregateProtocol;
import org.apache.hadoop.hbase.coprocessor.example.BulkDeleteProtocol;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HBaseClientTest {
  static final byte[] F = Bytes.toBytes("f");
  static final byte[] Q = Bytes.toBytes("q");
  /**
   * %s takes the cluster name; the split keys r3,r6 give each table three regions, before r3, from
   * r3 to r6 and from r6 on, which the region counts below rely on.
   */
  static final String CONF = "<configuration>"
      + "<property><name>hbase.cluster.name</name><value>%s</value></property>"
      + "<property><name>hbase.stub.split.keys</name><value>r3,r6</value></property>"
      + "</configuration>";

  /**
   * A new directory per test, so each client reads its own config file.
   */
  @TempDir
  Path dir;
  HBaseClient client;

  @BeforeEach
  void setUp() throws Exception {
    Path conf = Files.writeString(dir.resolve("hbase.xml"), String.format(CONF, "c1"));
    client = new HBaseClient(conf.toString());
  }

  static byte[] b(String s) {
    return Bytes.toBytes(s);
  }

  /**
   * Values are 8-byte longs, the form max, unique and the increments read.
   */
  static Put put(String row, long v) {
    return new Put(b(row)).add(F, Q, Bytes.toBytes(v));
  }

  // puts r0..r9 with values 0,10,20,...,90 (r9 = 0 again)
  void fill(String table) throws HException {
    List<Put> puts = new ArrayList<>();
    for (int i = 0; i < 10; i++) {
      puts.add(put("r" + i, (i % 9) * 10));
    }
    client.put(table, puts);
  }

  @Test
  void readsWritesAndCountsUnderTheFullTableName() throws Exception {
    fill("rw");
    // fill gives r3 the value 30.
    assertEquals(30, Bytes.toLong(client.get("rw", new Get(b("r3"))).getValue(F, Q)));
    List<Get> gets = Arrays.asList(new Get(b("r1")), new Get(b("nope")));
    // The missing row answers an empty Result in its slot, not null.
    assertTrue(client.get("rw", gets)[1].isEmpty());
    assertEquals("r1", Bytes.toString(client.parallelGet("rw", gets)[0].getRow()));
    // Starting at r2 with limit 3 yields r2, r3, r4.
    List<Result> three = client.scan("rw", new Scan(b("r2")), 3);
    assertEquals("r4", Bytes.toString(three.get(2).getRow()));
    assertEquals(3, three.size());
    client.delete("rw", new Delete(b("r0")));
    client.delete("rw", Arrays.asList(new Delete(b("r1")), new Delete(b("r2")).deleteFamily(F)));
    // Ten rows less r0, r1 and r2 leaves 7; deleting r2's only family removes the row.
    assertEquals(7, client.scan("rw", new Scan()).size());

    HClientScanner scanner = client.getScanner("rw", new Scan(b("r8")));
    assertEquals("r8", Bytes.toString(scanner.next().getRow()));
    // The open scanner holds its table, so one table is lent out.
    assertEquals(1, client.getHTablePoolStatistics("rw").getUsedHTableCount());
    assertNotNull(scanner.next());
    assertNull(scanner.next());
    scanner.close();
    // Closing the scanner gives the table back: none lent, one waiting in the pool.
    assertEquals(0, client.getHTablePoolStatistics("rw").getUsedHTableCount());
    assertEquals(1, client.getHTablePoolStatistics("rw").getPooledHTableCount());

    // fill's single list put is counted once as batch-put under the key c1-rw.
    assertEquals(1, PerfCounter.getCount("hbase/c1-rw/batch-put"));
    // A put with no columns fails and is counted as put_fail.
    assertThrows(HException.class, () -> client.put("rw", new Put(b("empty"))));
    assertEquals(1, PerfCounter.getCount("hbase/c1-rw/put_fail"));
  }

  @Test
  void checksIncrementsAndBatches() throws Exception {
    client.put("ck", put("a", 5));
    // a holds 5, so the equality check against 6 fails and nothing is written.
    assertFalse(client.checkAndPut("ck", b("a"), F, Q, Bytes.toBytes(6L), put("a", 7)));
    // GREATER with 6 against the stored 5 succeeds and a becomes 7.
    assertTrue(client.checkAndPut("ck", b("a"), F, Q, CompareOp.GREATER, Bytes.toBytes(6L),
        put("a", 7)));
    // b is absent, so the null check passes and b becomes 1.
    assertTrue(client.checkNullAndPut("ck", b("b"), F, Q, CompareOp.EQUAL, null, put("b", 1)));
    // b now holds 1, and LESS with 1 fails because 1 < 1 is false.
    assertFalse(client.checkNullAndPut("ck", b("b"), F, Q, CompareOp.LESS, Bytes.toBytes(1L),
        put("b", 2)));
    // a holds 7, so equality with 5 fails; NOT_EQUAL below passes and deletes a.
    assertFalse(client.checkAndDelete("ck", b("a"), F, Q, Bytes.toBytes(5L), new Delete(b("a"))));
    assertTrue(client.checkAndDelete("ck", b("a"), F, Q, CompareOp.NOT_EQUAL, Bytes.toBytes(5L),
        new Delete(b("a"))));
    assertTrue(client.get("ck", new Get(b("a"))).isEmpty());

    // b goes from 1 to 3, and the Increment below adds 10 for 13.
    assertEquals(3, client.incrementColumnValue("ck", b("b"), F, Q, 2));
    Result r = client.increment("ck", new Increment(b("b")).addColumn(F, Q, 10));
    assertEquals(13, Bytes.toLong(r.getValue(F, Q)));
    client.put("ck", new Put(b("s")).add(F, Q, b("text")));
    // The 4-byte text cell is not an 8-byte long, so the increment fails.
    assertThrows(HException.class, () -> client.incrementColumnValue("ck", b("s"), F, Q, 1));

    RowMutations rm = new RowMutations(b("b"));
    rm.add(new Put(b("b")).add(F, b("q2"), b("x")));
    rm.add(new Delete(b("b")).deleteColumn(F, Q));
    // The put of q2 and the delete of q apply together to row b.
    client.mutateRow("ck", rm);
    Result b = client.get("ck", new Get(b("b")));
    assertNull(b.getValue(F, Q));
    assertEquals("x", Bytes.toString(b.getValue(F, b("q2"))));

    // Get, put and delete mix in one batch; results follow the order of the actions.
    List<Row> actions = Arrays.asList(new Get(b("b")), put("c", 1), new Delete(b("s")));
    Object[] results = client.batch("ck", actions);
    assertFalse(((Result) results[0]).isEmpty());
    assertTrue(client.get("ck", new Get(b("s"))).isEmpty());
    // an action that fails (a put without columns) fails the whole call
    assertThrows(HException.class, () -> client.batch("ck", Arrays.asList(new Put(b("d")))));
  }

  @Test
  void aggregatesAndEndpointsWorkRegionByRegion() throws Exception {
    fill("agg");
    // Two split keys give three regions, so three start keys.
    assertEquals(3, client.getStartEndKeys("agg").getFirst().length);
    // r4 to r7 touches the regions from r3 to r6 and from r6 on.
    assertEquals(2, client.getRegionsInRange("agg", b("r4"), b("r7")).size());
    assertThrows(HException.class, () -> client.getRegionsInRange("agg", b("r7"), b("r4")));

    // The largest value is r8's 80.
    assertEquals(80L, client.max("agg", new Scan().addFamily(F)));
    // The stop row is exclusive: r1 to r3 hold 10, 20, 30, so the max is 30.
    assertEquals(30L, client.max("agg", new Scan(b("r1"), b("r4")).addFamily(F)));
    // From r6 on the values are 60, 70, 80 and r9's 0.
    assertEquals(Set.of(0L, 60L, 70L, 80L), client.unique("agg", new Scan(b("r6")).addFamily(F)));
    assertNull(client.max("agg", new Scan(b("r5"), b("r2")).addFamily(F)));
    // A scan over two families is refused.
    assertThrows(HException.class,
        () -> client.max("agg", new Scan().addFamily(F).addFamily(b("g"))));
    List<byte[]> regions = new ArrayList<>();
    // r2 to r4 touches the region before r3 and the one from r3, so the callback runs twice.
    client.coprocessorExec("agg", AggregateProtocol.class, b("r2"), b("r4"),
        p -> p.getMax(new org.apache.hadoop.hbase.client.coprocessor.LongColumnInterpreter(),
            new Scan().addFamily(F)), (region, row, max) -> regions.add(row));
    assertEquals(2, regions.size());

    List<Mutation> ms = List.of(put("r7", 1), new Delete(b("r8")));
    Condition wrong = new Condition(b("r7"), F, Q, Bytes.toBytes(1L));
    // r8 = 80 holds but r7 = 1 does not (r7 is 70), so only that condition comes back and no
    // mutation is applied.
    assertEquals(List.of(wrong), client.mutateRowsWithConditions("agg", ms,
        List.of(new Condition(b("r8"), F, Q, Bytes.toBytes(80L)), wrong)));
    // r8 still holds 80, showing the delete was not applied.
    assertEquals(80L, client.max("agg", new Scan(b("r8")).addFamily(F)));
    // r7 = 70 holds, so the put of r7 and the delete of r8 both apply.
    assertTrue(client.mutateRowsWithConditions("agg", ms,
        List.of(new Condition(b("r7"), F, Q, Bytes.toBytes(70L)))).isEmpty());
    assertTrue(client.get("agg", new Get(b("r8"))).isEmpty());
    // rows of another region are refused
    assertThrows(HException.class, () -> client.mutateRowsWithConditions("agg",
        List.of(put("r1", 1), put("r7", 1)), List.of()));

    // Rows left are r0 to r7 and r9; r0 to r4 are five, leaving r5, r6, r7 and r9, the four
    // counted below.
    assertEquals(5, client.bulkDelete("agg", new Scan(b("r0"), b("r5")), BulkDeleteProtocol.ROW,
        null, 10).getRowsDeleted());
    assertEquals(4, client.scan("agg", new Scan()).size());
  }

  @Test
  void autoFlushOffKeepsPutsUntilCloseAndThePoolIsBounded() throws Exception {
    Configuration conf = HBaseConfiguration.create();
    conf.set(HBaseClient.HBASE_CLUSTER_NAME, "c2");
    // With autoflush off puts stay in the client's buffers; the pool bound of 1 is tested below.
    conf.setBoolean(HBaseClient.HTABLE_AUTOFLUSH, false);
    conf.setInt(HBaseClient.HTABLE_POOL_MAX_SIZE, 1);
    HBaseClient buffered = new HBaseClient(conf);
    buffered.put("af", put("a", 1));
    // The buffered put is not yet visible to a read.
    assertTrue(buffered.get("af", new Get(b("a"))).isEmpty());
    buffered.close();
    // close sent the buffered put, and the client still serves reads afterwards.
    assertFalse(buffered.get("af", new Get(b("a"))).isEmpty());

    // the pool keeps at most hbase.client.tablepool.maxsize tables of a name
    HClientScanner s1 = buffered.getScanner("af", new Scan());
    HClientScanner s2 = buffered.getScanner("af", new Scan());
    // Two open scanners hold two tables of the same name.
    assertEquals(2, buffered.getHTablePoolStatistics("af").getUsedHTableCount());
    s1.close();
    s2.close();
    // The pool keeps one returned table; the second is beyond the bound of 1.
    assertEquals(1, buffered.getHTablePoolStatistics("af").getPooledHTableCount());
  }

  @Test
  void loadsConfigurationFromZooKeeperAndRejectsOtherPaths() throws Exception {
    HException e = assertThrows(HException.class, () -> new HBaseClient(dir + "/missing.xml"));
    assertTrue(e.getMessage().startsWith("configPath format error"));

    File data = dir.resolve("zk").toFile();
    ZooKeeperServer server = new ZooKeeperServer(data, data, 2000);
    // Port 0 lets the system choose a free port, which getLocalPort reads back for the quorum.
    ServerCnxnFactory factory =
        ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    factory.startup(server);
    String quorum = "127.0.0.1:" + factory.getLocalPort();
    try {
      ZooKeeper zk = new ZooKeeper(quorum, 10000, event -> { });
      // The znode holds the same config with cluster name zkc.
      zk.create("/conf", String.format(CONF, "zkc").getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE,
          CreateMode.PERSISTENT);
      zk.close();
      HBaseClient fromZk = new HBaseClient("zk://" + quorum + "/conf");
      assertEquals("zkc", fromZk.getConfiguration().get(HBaseClient.HBASE_CLUSTER_NAME));
      fromZk.put("z", put("a", 1));
      // The counter key carries the cluster name read from the znode.
      assertEquals(1, PerfCounter.getCount("hbase/zkc-z/put"));
      // No znode at /none, so building the client fails.
      assertThrows(HException.class, () -> new HBaseClient("zk://" + quorum + "/none"));
    } finally {
      factory.shutdown();
      server.shutdown();
    }
  }

  @Test
  void stopRowOfAPrefixIsTheNextRowAfterIt() throws Exception {
    // The trailing 0xFF is dropped and the 2 before it raised, giving {1, 3}.
    assertArrayEquals(new byte[] {1, 3}, HAggregationClient.getStopRowByPrefixForForwardScan(
        new byte[] {1, 2, (byte) 0xFF}));
    // A prefix of only 0xFF bytes has no following row, so the stop row is empty and the scan runs
    // to the end of the table.
    assertEquals(0, HAggregationClient.getStopRowByPrefixForForwardScan(new byte[] {(byte) 0xFF})
        .length);
  }
}
