package org.apache.hadoop.hbase;

import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for a region's description: table and key range [startKey, endKey), empty = open. */
public class HRegionInfo {
  private final String tableName;
  private final byte[] startKey;
  private final byte[] endKey;

  public HRegionInfo(String tableName, byte[] startKey, byte[] endKey) {
    this.tableName = tableName;
    this.startKey = startKey;
    this.endKey = endKey;
  }

  public byte[] getStartKey() {
    return startKey;
  }

  public byte[] getEndKey() {
    return endKey;
  }

  /** "table,startKey". */
  public byte[] getRegionName() {
    return Bytes.toBytes(tableName + "," + Bytes.toString(startKey));
  }

  /** True when the row lies in [startKey, endKey). */
  public boolean containsRow(byte[] row) {
    return Bytes.compareTo(row, startKey) >= 0
        && (endKey.length == 0 || Bytes.compareTo(row, endKey) < 0);
  }
}
