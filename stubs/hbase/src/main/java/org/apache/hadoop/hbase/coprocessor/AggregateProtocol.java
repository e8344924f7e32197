package org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;
import java.util.Set;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;

/** Stand-in for the aggregation endpoint: the answers of one region over the scan's one family. */
public interface AggregateProtocol extends CoprocessorProtocol {
  /** The greatest value, or null when the region holds none. */
  <T, S> T getMax(ColumnInterpreter<T, S> ci, Scan scan) throws IOException;

  <T, S> Set<S> getUnique(ColumnInterpreter<T, S> ci, Scan scan) throws IOException;
}
