/*
 * Keeps bare values only, without the timestamped KeyValues that HBase's Result wraps.
 */
package org.apache.hadoop.hbase.client;

import java.util.NavigableMap;

/** Stand-in for the cells read from one row: family -> qualifier -> value. */
public class Result {
  private final byte[] row;
  private final NavigableMap<byte[], NavigableMap<byte[], byte[]>> map;

  public Result() {
    this(null, null);
  }

  public Result(byte[] row, NavigableMap<byte[], NavigableMap<byte[], byte[]>> map) {
    this.row = row;
    this.map = map;
  }

  public byte[] getRow() {
    return row;
  }

  public boolean isEmpty() {
    return map == null || map.isEmpty();
  }

  public byte[] getValue(byte[] family, byte[] qualifier) {
    NavigableMap<byte[], byte[]> f = getFamilyMap(family);
    return f == null ? null : f.get(qualifier);
  }

  /** qualifier -> value of one family, or null. */
  public NavigableMap<byte[], byte[]> getFamilyMap(byte[] family) {
    return map == null ? null : map.get(family);
  }

  public NavigableMap<byte[], NavigableMap<byte[], byte[]>> getNoVersionMap() {
    return map;
  }
}
