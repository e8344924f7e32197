package com.xiaomi.infra.hbase.client;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.coprocessor.AggregateProtocol;
import org.apache.hadoop.hbase.coprocessor.ColumnInterpreter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * This client class is for invoking the aggregate functions deployed on the
 * Region Server side via the AggregateProtocol. This class merges the
 * individual results obtained from the AggregateProtocol for each region.
 *
 * @see org.apache.hadoop.hbase.coprocessor.AggregateImplementation for details of
 *      aggregation implementation.
 */
public class HAggregationClient {
  private static final Log LOG = LogFactory.getLog(HAggregationClient.class);

  private HBaseClient mHBaseClient = null;

  public HAggregationClient(HBaseClient hBaseClient) {
    this.mHBaseClient = hBaseClient;
  }

  /**
   * It gives the maximum value of a column for a given column family for the
   * given range.
   * @param tableName
   * @param ci
   * @param scan
   * @return max val <R>, or null if the start and stop rows of the scan are out of order
   * @throws Throwable
   *           The caller is supposed to handle the exception as they are thrown
   *           over by the coprocessor.
   */
  public <R, S> R max(final String tableName, final ColumnInterpreter<R, S> ci,
      final Scan scan) throws Throwable {
    // Rejects a null scan or one that does not name exactly one column family before any region is
    // contacted.
    validateParameters(scan);
    // An out-of-order row range yields null instead of an exception, so callers must handle a null
    // max.
    if (!checkStartStopRow(scan)) {
      return null;
    }
    class MaxCallBack implements Batch.Callback<R> {
      R max = null;

      R getMax() {
        return max;
      }

      /**
       * Synchronized because the per-region results may be merged from several threads at once.
       */
      @Override
      public synchronized void update(byte[] region, byte[] row, R result) {
        // The first region's value is taken even if null; after that a null result never replaces
        // it. If every region returns null, the overall max is null.
        max = (max == null || (result != null && ci.compare(max, result) < 0)) ? result : max;
      }
    }
    MaxCallBack aMaxCallBack = new MaxCallBack();
    // Only regions overlapping the scan's start and stop rows are called, and each computes its
    // own local max.
    mHBaseClient.coprocessorExec(tableName, AggregateProtocol.class, scan
            .getStartRow(), scan.getStopRow(),
        new Batch.Call<AggregateProtocol, R>() {
          @Override
          public R call(AggregateProtocol instance) throws IOException {
            return instance.getMax(ci, scan);
          }
        }, aMaxCallBack);
    return aMaxCallBack.getMax();
  }

  /**
   * Returns the unique values for the given scan.
   * @param tableName
   * @param ci
   * @param scan
   * @return a set that contains unique values, or null if the start and stop rows of the scan are out of order
   * @throws Throwable
   */
  public <R, S> Set<S> unique(final String tableName, final ColumnInterpreter<R, S> ci,
      final Scan scan) throws Throwable {
    validateParameters(scan);

    if (!checkStartStopRow(scan)) {
      return null;
    }

    class UniqueCallBack implements Batch.Callback<Set<S>> {
      private Set<S> unique = new HashSet<S>();

      public Set<S> getUniqueSet() {
        return unique;
      }

      /**
       * Synchronized so concurrent per-region sets are merged into the one HashSet.
       */
      @Override
      public synchronized void update(byte[] region, byte[] row, Set<S> result) {
        // The union collapses values that several regions report, so each value appears once.
        unique.addAll(result);
      }
    }

    UniqueCallBack uniqueCallBack = new UniqueCallBack();
    mHBaseClient.coprocessorExec(tableName, AggregateProtocol.class,
        scan.getStartRow(), scan.getStopRow(),
        new Batch.Call<AggregateProtocol, Set<S>>() {
          @Override
          public Set<S> call(AggregateProtocol instance) throws IOException {
            return instance.getUnique(ci, scan);
          }
        }, uniqueCallBack);

    return uniqueCallBack.getUniqueSet();
  }

  /**
   * An empty stop row means "to the end of the table", so a forward scan from "b" to empty is
   * accepted though "b" sorts after it. Reverse scans apply the mirror rule to the start row.
   */
  protected static boolean checkStartStopRow(Scan scan) {
    if (scan.getReverse()) {
      if (Bytes.compareTo(scan.getStartRow(), scan.getStopRow()) < 0
          && !Bytes.equals(scan.getStartRow(), HConstants.EMPTY_END_ROW)) {
        LOG.warn("Agg client Exception: Startrow should not be smaller than Stoprow for reverse scan");
        return false;
      }
    } else {
      if (Bytes.compareTo(scan.getStartRow(), scan.getStopRow()) > 0
          && !Bytes.equals(scan.getStopRow(), HConstants.EMPTY_END_ROW)) {
        LOG.warn("Agg client Exception: Startrow should not be bigger than Stoprow for scan");
        return false;
      }
    }
    return true;
  }

  protected static void validateParameters(Scan scan) throws IOException {
    if (scan == null) {
      throw new IOException("scan is null for HAggregateClient.");
    } else if (scan.getFamilyMap().size() != 1) {
      throw new IOException("There must be only one family.");
    } else if (scan.getReverse()) {
      LOG.warn("reverseScan set in agg client, please use forward scan instead for efficiency consideration");
    }
  }

  /**
   * Calculate the stop row for a forward scan over the given rowkey prefix.
   * @param prefix the rowkey prefix
   * @return stop row for the prefix
   */
  @Deprecated
  public static byte[] getStopRowByPrefixForForwardScan(byte[] prefix) throws HException {
    return HBaseClientUtil.getStopRowByPrefixForForwardScan(prefix);
  }
}
