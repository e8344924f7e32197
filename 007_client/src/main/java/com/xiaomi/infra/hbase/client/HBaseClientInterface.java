/*
 * Declares the calls an HBase client offers, each taking the table name first: single and list
 * forms of get, put and delete, row and multi-row mutations, scans returned whole or as an open
 * scanner, region-by-region aggregates and coprocessor calls, conditional writes, increments and
 * pool statistics. Failures of the throwing calls reach the caller as HException. A scanner from
 * getScanner holds a pooled table until it is closed, and close is what sends out puts buffered
 * while autoflush is off.
 */
package com.xiaomi.infra.hbase.client;

import com.xiaomi.infra.hbase.client.tablepool.HTablePoolStatistics;

import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.client.Condition;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.coprocessor.example.BulkDeleteResponse;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;
import org.apache.hadoop.hbase.util.Pair;

/**
 * The calls of HBaseClient. Table names are short names, made full with the configured cluster
 * name (HConfigUtil.constructFullTableName).
 */
public interface HBaseClientInterface {
  Configuration getConfiguration();

  /**
   * Answers an empty Result, not null, when the row is absent.
   */
  Result get(String tableName, Get get) throws HException;

  /**
   * Results come in the order of the gets, with an empty Result in the slot of a row that does not
   * exist.
   */
  Result[] get(String tableName, List<Get> gets) throws HException;

  /**
   * Answers in the order of the gets, like the list form.
   */
  Result[] parallelGet(String tableName, List<Get> gets) throws HException;

  /**
   * A put that carries no columns fails with HException.
   */
  void put(String tableName, Put put) throws HException;

  void put(String tableName, List<Put> puts) throws HException;

  void mutateRow(String tableName, RowMutations rm) throws HException;

  void delete(String tableName, Delete delete) throws HException;

  void delete(String tableName, List<Delete> deletes) throws HException;

  /** Max of the long values of the scan's only family; null when start and stop are disordered. */
  Long max(String tableName, Scan scan) throws HException;

  /**
   * The distinct long values the scan finds in its family, e.g. {0, 60, 70, 80} for rows valued
   * 60, 70, 80 and 0.
   */
  Set<Long> unique(String tableName, Scan scan) throws HException;

  List<Result> scan(String tableName, Scan scan) throws HException;

  /**
   * At most limit rows, from the scan's start row on: start r2 with limit 3 gives r2, r3, r4.
   */
  List<Result> scan(String tableName, Scan scan, int limit) throws HException;

  /** The caller closes the scanner, which gives its table back to the pool. */
  HClientScanner getScanner(String tableName, Scan scan) throws HException;

  <T extends CoprocessorProtocol, R> void coprocessorExec(String tableName, Class<T> protocol,
      byte[] startKey, byte[] endKey, Batch.Call<T, R> callable, Batch.Callback<R> callback)
      throws HException;

  <T extends CoprocessorProtocol> T coprocessorProxy(String tableName, Class<T> protocol,
      byte[] row);

  Pair<byte[][], byte[][]> getStartEndKeys(String tableName) throws HException;

  /**
   * The regions the range touches; a start key after the end key throws.
   */
  List<HRegionLocation> getRegionsInRange(String tableName, byte[] startKey, byte[] endKey)
      throws HException;

  /**
   * With autoflush off, puts wait in write buffers until this call, and the client still serves
   * reads after it.
   */
  void close() throws HException;

  HTablePoolStatistics getHTablePoolStatistics(String tableName);

  boolean checkAndPut(String tableName, byte[] row, byte[] family, byte[] qualifier,
      CompareFilter.CompareOp compareOp, byte[] value, Put put) throws HException;

  /**
   * Compares the stored value with value for equality.
   */
  boolean checkAndPut(String tableName, byte[] row, byte[] family, byte[] qualifier, byte[] value,
      Put put) throws HException;

  /** Puts when the cell is absent, or else when "value compareOp cell value" holds. */
  boolean checkNullAndPut(String tableName, byte[] row, byte[] family, byte[] qualifier,
      CompareFilter.CompareOp compareOp, byte[] value, Put put) throws HException;

  /**
   * Deletes only when the stored value equals value.
   */
  boolean checkAndDelete(String tableName, byte[] row, byte[] family, byte[] qualifier,
      byte[] value, Delete delete) throws HException;

  boolean checkAndDelete(String tableName, byte[] row, byte[] family, byte[] qualifier,
      CompareFilter.CompareOp compareOp, byte[] value, Delete delete) throws HException;

  /**
   * Each result sits at the index of its action; one failing action makes the whole call throw.
   */
  Object[] batch(String tableName, List<? extends Row> actions) throws HException;

  BulkDeleteResponse bulkDelete(String tableName, Scan scan, byte deleteType, Long timestamp,
      int rowBatchSize) throws HException;

  Result increment(String tableName, Increment increment) throws HException;

  /**
   * Answers the new value; fails when the cell does not hold an 8-byte long.
   */
  long incrementColumnValue(String tableName, byte[] row, byte[] family, byte[] qualifier,
      long amount) throws HException;

  /** Answers the conditions that failed; the mutations are applied only when none did. */
  List<Condition> mutateRowsWithConditions(String tableName, List<Mutation> mutations,
      List<Condition> conditions) throws HException;
}
