package org.apache.hadoop.hbase.client;

/** Stand-in for a write of cells to one row; without a timestamp the store stamps the time. */
public class Put extends Mutation {
  private final long ts;

  public Put(byte[] row) {
    this(row, Long.MAX_VALUE);
  }

  public Put(byte[] row, long ts) {
    this.row = row;
    this.ts = ts;
  }

  public Put add(byte[] family, byte[] qualifier, byte[] value) {
    family(family).put(qualifier == null ? new byte[0] : qualifier, value);
    return this;
  }

  public long getTimeStamp() {
    return ts;
  }
}
