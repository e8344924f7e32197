package com.xiaomi.infra.hbase.client.tablepool;

/** What the pool reports of one table: tables waiting in the pool and tables lent out. */
public class HTablePoolStatistics {
  /** The pool bound of the last HBaseClient built in this JVM. */
  public static int maxPooledHTableCount;

  private final String tableName;
  private final int pooledHTableCount;
  private final int usedHTableCount;

  public HTablePoolStatistics(String tableName, int pooledHTableCount, int usedHTableCount) {
    this.tableName = tableName;
    this.pooledHTableCount = pooledHTableCount;
    this.usedHTableCount = usedHTableCount;
  }

  public int getPooledHTableCount() {
    return pooledHTableCount;
  }

  public int getUsedHTableCount() {
    return usedHTableCount;
  }

  @Override
  public String toString() {
    return "table=" + tableName + ", pooled=" + pooledHTableCount + ", used=" + usedHTableCount
        + ", maxPooled=" + maxPooledHTableCount;
  }
}
