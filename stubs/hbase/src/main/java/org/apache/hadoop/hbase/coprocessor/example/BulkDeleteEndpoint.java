package org.apache.hadoop.hbase.coprocessor.example;

import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.MemTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;

/** Stand-in for the bulk delete endpoint of one region; all rows go in one batch in memory. */
public class BulkDeleteEndpoint implements BulkDeleteProtocol {
  private final MemTable table;
  private final HRegionInfo region;

  public BulkDeleteEndpoint(MemTable table, HRegionInfo region) {
    this.table = table;
    this.region = region;
  }

  @Override
  public BulkDeleteResponse delete(Scan scan, byte deleteType, Long timestamp, int rowBatchSize) {
    long rows = 0;
    long versions = 0;
    synchronized (table) {
      // rowBatchSize goes unused here, whereas HBase's endpoint reads and deletes the scanned rows
      // in batches of rowBatchSize rows at a time.
      for (Result r : table.scan(scan, region)) {
        byte[] row = r.getRow();
        int n = deleteType == ROW ? table.deleteVersions(row, null, null, timestamp, false) : 0;
        for (Map.Entry<byte[], NavigableMap<byte[], byte[]>> f : r.getNoVersionMap().entrySet()) {
          if (deleteType == FAMILY) {
            n += table.deleteVersions(row, f.getKey(), null, timestamp, false);
          } else if (deleteType != ROW) {
            for (byte[] q : f.getValue().keySet()) {
              n += table.deleteVersions(row, f.getKey(), q, timestamp, deleteType == VERSION);
            }
          }
        }
        rows += n > 0 ? 1 : 0;
        versions += n;
      }
    }
    return new BulkDeleteResponse(rows, versions);
  }
}
