package org.apache.hadoop.hbase.client;

import java.io.Serializable;
import java.util.TreeMap;

import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for adding amounts to 8-byte long cells of one row (a missing cell counts as 0). */
public class Increment implements Row, Serializable {
  private final byte[] row;
  private final TreeMap<byte[], TreeMap<byte[], Long>> familyMap =
      new TreeMap<>(Bytes.BYTES_COMPARATOR);

  public Increment(byte[] row) {
    this.row = row;
  }

  public Increment addColumn(byte[] family, byte[] qualifier, long amount) {
    familyMap.computeIfAbsent(family, f -> new TreeMap<>(Bytes.BYTES_COMPARATOR))
        .put(qualifier, amount);
    return this;
  }

  @Override
  public byte[] getRow() {
    return row;
  }

  public TreeMap<byte[], TreeMap<byte[], Long>> getFamilyMap() {
    return familyMap;
  }
}
