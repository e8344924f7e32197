package org.apache.hadoop.hbase.client.coprocessor;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.example.BulkDeleteProtocol;
import org.apache.hadoop.hbase.coprocessor.example.BulkDeleteResponse;

/** Stand-in for the client of the bulk delete endpoint: sums the answers of the regions. */
public class EndPointClient {
  /** deleteType is one of BulkDeleteProtocol.ROW, FAMILY, COLUMN, VERSION. */
  public BulkDeleteResponse delete(HTableInterface table, final Scan scan, final byte deleteType,
      final Long timestamp, final int rowBatchSize) throws Throwable {
    final long[] sum = new long[2];
    table.coprocessorExec(BulkDeleteProtocol.class, scan.getStartRow(), scan.getStopRow(),
        p -> p.delete(scan, deleteType, timestamp, rowBatchSize), (region, row, r) -> {
          sum[0] += r.getRowsDeleted();
          sum[1] += r.getVersionsDeleted();
        });
    return new BulkDeleteResponse(sum[0], sum[1]);
  }
}
