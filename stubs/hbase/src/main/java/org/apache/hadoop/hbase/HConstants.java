package org.apache.hadoop.hbase;

/** Stand-in for the cluster library's constants that the client reads. */
public final class HConstants {
  public static final String HBASE_RPC_TIMEOUT_KEY = "hbase.rpc.timeout";
  public static final String HBASE_CLIENT_RETRIES_NUMBER = "hbase.client.retries.number";
  public static final String HBASE_CLIENT_PREFETCH_LIMIT = "hbase.client.prefetch.limit";
  public static final byte[] EMPTY_START_ROW = new byte[0];
  /** An empty stop row means the end of the table. */
  public static final byte[] EMPTY_END_ROW = EMPTY_START_ROW;
}
