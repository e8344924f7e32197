package org.apache.hadoop.hbase.client;

import java.io.Serializable;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for a scan of rows [startRow, stopRow) (empty = open end); reversed, rows run from
 * startRow down to stopRow (exclusive). Columns are chosen as in Get.
 */
public class Scan implements Serializable {
  private byte[] startRow = HConstants.EMPTY_START_ROW;
  private byte[] stopRow = HConstants.EMPTY_END_ROW;
  private int caching = -1;
  private boolean reversed;
  private final TreeMap<byte[], NavigableSet<byte[]>> familyMap =
      new TreeMap<>(Bytes.BYTES_COMPARATOR);

  public Scan() {
  }

  public Scan(byte[] startRow) {
    this.startRow = startRow;
  }

  public Scan(byte[] startRow, byte[] stopRow) {
    this.startRow = startRow;
    this.stopRow = stopRow;
  }

  public Scan addFamily(byte[] family) {
    familyMap.put(family, new TreeSet<>(Bytes.BYTES_COMPARATOR));
    return this;
  }

  public Scan addColumn(byte[] family, byte[] qualifier) {
    familyMap.computeIfAbsent(family, f -> new TreeSet<>(Bytes.BYTES_COMPARATOR)).add(qualifier);
    return this;
  }

  public TreeMap<byte[], NavigableSet<byte[]>> getFamilyMap() {
    return familyMap;
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public Scan setStartRow(byte[] startRow) {
    this.startRow = startRow;
    return this;
  }

  public byte[] getStopRow() {
    return stopRow;
  }

  public Scan setStopRow(byte[] stopRow) {
    this.stopRow = stopRow;
    return this;
  }

  /** Rows fetched per round trip; the in-memory store hands the scanner all rows at once. */
  public int getCaching() {
    return caching;
  }

  public void setCaching(int caching) {
    this.caching = caching;
  }

  public boolean getReverse() {
    return reversed;
  }

  public Scan setReversed(boolean reversed) {
    this.reversed = reversed;
    return this;
  }
}
