package org.apache.hadoop.hbase.client;

import java.io.Serializable;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for a read of one row; no family means all, an empty qualifier set a whole family. */
public class Get implements Row, Serializable {
  private final byte[] row;
  private final TreeMap<byte[], NavigableSet<byte[]>> familyMap =
      new TreeMap<>(Bytes.BYTES_COMPARATOR);

  public Get(byte[] row) {
    this.row = row;
  }

  public Get addFamily(byte[] family) {
    familyMap.put(family, new TreeSet<>(Bytes.BYTES_COMPARATOR));
    return this;
  }

  public Get addColumn(byte[] family, byte[] qualifier) {
    familyMap.computeIfAbsent(family, f -> new TreeSet<>(Bytes.BYTES_COMPARATOR)).add(qualifier);
    return this;
  }

  @Override
  public byte[] getRow() {
    return row;
  }

  public TreeMap<byte[], NavigableSet<byte[]>> getFamilyMap() {
    return familyMap;
  }
}
