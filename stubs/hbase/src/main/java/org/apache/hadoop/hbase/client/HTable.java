/*
 * Reads and writes go straight to a MemTable held in this JVM; unlike HBase's HTable, nothing is
 * sent to a cluster.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Stand-in for a table handle, working on the in-memory store (MemTable). With autoflush off, puts
 * wait in the write buffer until flushCommits or close.
 */
public class HTable implements HTableInterface {
  private final Configuration conf;
  private final byte[] tableName;
  private final MemTable table;
  private boolean autoFlush = true;
  /**
   * HBase's HTable flushes its write buffer once it grows past the configured size. This buffer is
   * emptied only by flushCommits, by close, or by a put made while autoflush is on.
   */
  private final List<Put> writeBuffer = new ArrayList<>();

  /**
   * Opens no connection and never checks that the table exists, unlike HBase's HTable, which fails
   * for an unknown table; here the store creates the table on first use.
   */
  public HTable(Configuration conf, String tableName) {
    this.conf = conf;
    this.tableName = Bytes.toBytes(tableName);
    this.table = MemTable.of(conf, tableName);
  }

  @Override
  public byte[] getTableName() {
    return tableName;
  }

  @Override
  public Configuration getConfiguration() {
    return conf;
  }

  @Override
  public Result get(Get get) {
    return table.get(get);
  }

  @Override
  public Result[] get(List<Get> gets) {
    return gets.stream().map(table::get).toArray(Result[]::new);
  }

  @Override
  public Result[] parallelGet(List<Get> gets) {
    return gets.parallelStream().map(table::get).toArray(Result[]::new);
  }

  @Override
  public ResultScanner getScanner(Scan scan) {
    return new ClientScanner(conf, scan, tableName);
  }

  @Override
  public synchronized void put(Put put) throws IOException {
    writeBuffer.add(put);
    if (autoFlush) {
      flushCommits();
    }
  }

  @Override
  public void put(List<Put> puts) throws IOException {
    for (Put p : puts) {
      put(p);
    }
  }

  @Override
  public void delete(Delete delete) {
    table.apply(delete);
  }

  @Override
  public void delete(List<Delete> deletes) {
    deletes.forEach(table::apply);
  }

  @Override
  public void mutateRow(RowMutations rm) {
    synchronized (table) {
      rm.getMutations().forEach(table::apply);
    }
  }

  @Override
  public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value, Put put) {
    return checkAndPut(row, family, qualifier, CompareOp.EQUAL, value, put);
  }

  @Override
  public boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOp compareOp,
      byte[] value, Put put) {
    return table.checkAndMutate(new Condition(row, family, qualifier, compareOp, value), put);
  }

  @Override
  public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, byte[] value,
      Delete delete) {
    return checkAndDelete(row, family, qualifier, CompareOp.EQUAL, value, delete);
  }

  @Override
  public boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOp compareOp,
      byte[] value, Delete delete) {
    return table.checkAndMutate(new Condition(row, family, qualifier, compareOp, value), delete);
  }

  /** Gets answer their Result, other actions an empty one; an action that fails answers null. */
  @Override
  public Object[] batch(List<? extends Row> actions) {
    Object[] results = new Object[actions.size()];
    for (int i = 0; i < results.length; i++) {
      Row a = actions.get(i);
      try {
        if (a instanceof Get g) {
          results[i] = table.get(g);
        } else if (a instanceof Increment inc) {
          results[i] = table.increment(inc);
        } else {
          if (a instanceof RowMutations rm) {
            mutateRow(rm);
          } else {
            table.apply((Mutation) a);
          }
          results[i] = new Result();
        }
      } catch (Exception e) {
        results[i] = null;
      }
    }
    return results;
  }

  @Override
  public Result increment(Increment increment) throws IOException {
    return table.increment(increment);
  }

  @Override
  public long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount)
      throws IOException {
    Result r = increment(new Increment(row).addColumn(family, qualifier, amount));
    return Bytes.toLong(r.getValue(family, qualifier));
  }

  /** Calls the endpoint of every region in range, one after another, and hands on each answer. */
  @Override
  public <T extends CoprocessorProtocol, R> void coprocessorExec(Class<T> protocol,
      byte[] startKey, byte[] endKey, Batch.Call<T, R> callable, Batch.Callback<R> callback)
      throws IOException {
    // HBase's HTable submits these calls to a thread pool and runs them in parallel.
    for (HRegionInfo region : table.regionsInRange(startKey, endKey)) {
      R r = callable.call(table.endpoint(protocol, region));
      if (callback != null) {
        callback.update(region.getRegionName(), region.getStartKey(), r);
      }
    }
  }

  @Override
  public <T extends CoprocessorProtocol> T coprocessorProxy(Class<T> protocol, byte[] row) {
    return table.endpoint(protocol, table.regionOf(row));
  }

  @Override
  public synchronized void setAutoFlush(boolean autoFlush) {
    this.autoFlush = autoFlush;
  }

  @Override
  public synchronized void flushCommits() {
    List<Put> puts = new ArrayList<>(writeBuffer);
    writeBuffer.clear();
    puts.forEach(table::apply);
  }

  @Override
  public void close() {
    flushCommits();
  }

  public Pair<byte[][], byte[][]> getStartEndKeys() {
    List<HRegionInfo> regions = table.regionsInRange(null, null);
    return new Pair<>(regions.stream().map(HRegionInfo::getStartKey).toArray(byte[][]::new),
        regions.stream().map(HRegionInfo::getEndKey).toArray(byte[][]::new));
  }

  /** Regions holding keys from startKey to endKey (empty = the end of the table). */
  public List<HRegionLocation> getRegionsInRange(byte[] startKey, byte[] endKey) {
    if (endKey.length > 0 && Bytes.compareTo(startKey, endKey) > 0) {
      throw new IllegalArgumentException("Invalid range: " + Bytes.toString(startKey) + " > "
          + Bytes.toString(endKey));
    }
    return table.regionsInRange(startKey, endKey).stream().map(HRegionLocation::new).toList();
  }
}
