package com.xiaomi.infra.hbase.client.tablepool;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Tables by name for reuse. getTable takes a pooled table or makes one with HTableFactory;
 * returnTable keeps it while fewer than maxSize of that name wait, and closes it otherwise.
 */
public class HTablePool {
  private final Configuration config;
  private final int maxSize;
  private final HTableFactory tableFactory = new HTableFactory();
  private final Map<String, Deque<HTableInterface>> pooled =
      new HashMap<String, Deque<HTableInterface>>();
  private final Map<String, Integer> used = new HashMap<String, Integer>();

  public HTablePool(Configuration config, int maxSize) {
    this.config = config;
    this.maxSize = maxSize;
  }

  public HTableInterface getTable(String tableName) {
    HTableInterface table;
    synchronized (this) {
      table = pool(tableName).poll();
      used.merge(tableName, 1, Integer::sum);
    }
    return table != null ? table : tableFactory.createHTableInterface(config,
        Bytes.toBytes(tableName));
  }

  /** Does nothing for null, so callers may return a table they failed to get. */
  public void returnTable(HTableInterface table) throws IOException {
    if (table == null) {
      return;
    }
    String tableName = Bytes.toString(table.getTableName());
    synchronized (this) {
      used.merge(tableName, -1, Integer::sum);
      if (pool(tableName).size() < maxSize) {
        pool(tableName).push(table);
        return;
      }
    }
    table.close();
  }

  public HTablePoolStatistics getStatistics(String tableName) {
    synchronized (this) {
      return new HTablePoolStatistics(tableName, pool(tableName).size(),
          used.getOrDefault(tableName, 0));
    }
  }

  /** Closes the pooled tables, which flushes their write buffers. */
  public void close() throws IOException {
    synchronized (this) {
      for (Deque<HTableInterface> tables : pooled.values()) {
        for (HTableInterface table : tables) {
          table.close();
        }
        tables.clear();
      }
    }
  }

  private Deque<HTableInterface> pool(String tableName) {
    return pooled.computeIfAbsent(tableName, n -> new ArrayDeque<HTableInterface>());
  }
}
