package org.apache.hadoop.hbase.client;

import java.io.Serializable;
import java.util.TreeMap;

import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for a change of one row: family -> qualifier -> value (a delete keeps null values). */
public abstract class Mutation implements Row, Serializable {
  protected byte[] row;
  protected final TreeMap<byte[], TreeMap<byte[], byte[]>> familyMap =
      new TreeMap<>(Bytes.BYTES_COMPARATOR);

  @Override
  public byte[] getRow() {
    return row;
  }

  public TreeMap<byte[], TreeMap<byte[], byte[]>> getFamilyMap() {
    return familyMap;
  }

  protected TreeMap<byte[], byte[]> family(byte[] family) {
    return familyMap.computeIfAbsent(family, f -> new TreeMap<>(Bytes.BYTES_COMPARATOR));
  }
}
