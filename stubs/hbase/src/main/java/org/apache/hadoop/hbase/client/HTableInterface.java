/*
 * Declares only part of HBase's HTableInterface. Members such as exists, getTableDescriptor and
 * the write-buffer-size accessors are not declared here.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;

/** Stand-in for the operations on one table. */
public interface HTableInterface {
  byte[] getTableName();

  Configuration getConfiguration();

  Result get(Get get) throws IOException;

  Result[] get(List<Get> gets) throws IOException;

  Result[] parallelGet(List<Get> gets) throws IOException;

  ResultScanner getScanner(Scan scan) throws IOException;

  void put(Put put) throws IOException;

  void put(List<Put> puts) throws IOException;

  void delete(Delete delete) throws IOException;

  void delete(List<Delete> deletes) throws IOException;

  void mutateRow(RowMutations rm) throws IOException;

  boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, byte[] value, Put put)
      throws IOException;

  boolean checkAndPut(byte[] row, byte[] family, byte[] qualifier, CompareOp compareOp,
      byte[] value, Put put) throws IOException;

  boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, byte[] value, Delete delete)
      throws IOException;

  boolean checkAndDelete(byte[] row, byte[] family, byte[] qualifier, CompareOp compareOp,
      byte[] value, Delete delete) throws IOException;

  Object[] batch(List<? extends Row> actions) throws IOException, InterruptedException;

  Result increment(Increment increment) throws IOException;

  long incrementColumnValue(byte[] row, byte[] family, byte[] qualifier, long amount)
      throws IOException;

  <T extends CoprocessorProtocol, R> void coprocessorExec(Class<T> protocol, byte[] startKey,
      byte[] endKey, Batch.Call<T, R> callable, Batch.Callback<R> callback)
      throws IOException, Throwable;

  <T extends CoprocessorProtocol> T coprocessorProxy(Class<T> protocol, byte[] row);

  void setAutoFlush(boolean autoFlush);

  void flushCommits() throws IOException;

  void close() throws IOException;
}
