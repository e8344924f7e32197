package org.apache.hadoop.hbase.client;

import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for the client's scanner: reads the rows of the scan from the in-memory store. */
public class ClientScanner implements ResultScanner {
  private Iterator<Result> rows;

  public ClientScanner(Configuration conf, Scan scan, byte[] tableName) {
    rows = MemTable.of(conf, Bytes.toString(tableName)).scan(scan, null).iterator();
  }

  /** The store needs no connection, so it is not used. */
  public ClientScanner(Configuration conf, Scan scan, byte[] tableName, HConnection connection) {
    this(conf, scan, tableName);
  }

  @Override
  public Result next() {
    return rows != null && rows.hasNext() ? rows.next() : null;
  }

  @Override
  public void close() {
    rows = null;
  }
}
