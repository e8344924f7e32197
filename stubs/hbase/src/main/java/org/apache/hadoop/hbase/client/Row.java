package org.apache.hadoop.hbase.client;

/** Stand-in for an action on one row. */
public interface Row {
  byte[] getRow();
}
