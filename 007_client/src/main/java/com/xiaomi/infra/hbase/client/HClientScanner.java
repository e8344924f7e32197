/*
 * Wraps an HBase client scanner over one table so callers get rows one at a time, with I/O
 * failures turned into HException. The table handle passed in is only stored, and close hands it
 * back to the pool it came from. Callers should call next until it returns null and then call
 * close once.
 */
package com.xiaomi.infra.hbase.client;

import com.xiaomi.infra.hbase.client.tablepool.HTablePool;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.ClientScanner;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

public class HClientScanner {
  private final HTablePool hTablePool;
  /**
   * May be null, in which case close returns nothing to the pool.
   */
  private final HTableInterface hTable;
  private final ResultScanner scanner;

  protected HClientScanner(Configuration conf, Scan scan, byte[] tableName, HTableInterface hTable,
                           HTablePool hTablePool) throws IOException {
    this.scanner = new ClientScanner(conf, scan, tableName);
    this.hTable = hTable;
    this.hTablePool = hTablePool;
  }

  protected HClientScanner(Configuration conf, Scan scan, byte[] tableName, HConnection connection,
                           HTableInterface hTable, HTablePool hTablePool) throws IOException {
    this.scanner = new ClientScanner(conf, scan, tableName, connection);
    this.hTable = hTable;
    this.hTablePool = hTablePool;
  }

  /**
   * The scanner is closed before the table goes back to the pool; an IOException from the pool is
   * rethrown as HException.
   */
  public void close() throws HException {
    if (scanner != null) {
      scanner.close();
    }
    if (hTable != null) {
      try {
        hTablePool.returnTable(hTable);
      } catch (IOException e) {
        throw new HException(e);
      }
    }
  }

  /**
   * Returns null once the scan has no more rows.
   */
  public Result next() throws HException {
    try {
      return scanner.next();
    } catch (IOException e) {
      throw new HException(e);
    }
  }
}
