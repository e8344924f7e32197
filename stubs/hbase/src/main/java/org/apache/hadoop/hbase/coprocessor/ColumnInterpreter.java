package org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;

/** Stand-in for how an aggregation endpoint reads cell values (T) and answers them (S). */
public interface ColumnInterpreter<T, S> {
  /** The value of a cell, or null when the cell holds none this interpreter can read. */
  T getValue(byte[] family, byte[] qualifier, byte[] value) throws IOException;

  S castToReturnType(T o);

  int compare(T a, T b);
}
