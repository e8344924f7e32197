package org.apache.hadoop.hbase.client.coprocessor;

import org.apache.hadoop.hbase.coprocessor.ColumnInterpreter;
import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for the interpreter of 8-byte long cells; cells of another width read as null. */
public class LongColumnInterpreter implements ColumnInterpreter<Long, Long> {
  @Override
  public Long getValue(byte[] family, byte[] qualifier, byte[] value) {
    return value == null || value.length != 8 ? null : Bytes.toLong(value);
  }

  @Override
  public Long castToReturnType(Long o) {
    return o;
  }

  /** A null sorts first. */
  @Override
  public int compare(Long a, Long b) {
    return a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1) : a.compareTo(b);
  }
}
