package org.apache.hadoop.hbase.coprocessor.example;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;

/**
 * Stand-in for the bulk delete endpoint. For each row of the scan it deletes, by deleteType, the
 * whole row (ROW), the families read (FAMILY), or the columns read (COLUMN, VERSION); with a
 * timestamp only cells written at or before it (VERSION: exactly at it).
 */
public interface BulkDeleteProtocol extends CoprocessorProtocol {
  byte ROW = 0;
  byte FAMILY = 1;
  byte COLUMN = 2;
  byte VERSION = 3;

  BulkDeleteResponse delete(Scan scan, byte deleteType, Long timestamp, int rowBatchSize)
      throws IOException;
}
