package org.apache.hadoop.hbase.client;

import java.io.Serializable;

import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for a check on one cell, as checkAndPut makes it: "value compareOp cell value"; a null
 * value holds when the cell is absent.
 */
public class Condition implements Row, Serializable {
  final byte[] row;
  final byte[] family;
  final byte[] qualifier;
  final CompareOp compareOp;
  final byte[] value;

  public Condition(byte[] row, byte[] family, byte[] qualifier, CompareOp compareOp, byte[] value) {
    this.row = row;
    this.family = family;
    this.qualifier = qualifier;
    this.compareOp = compareOp;
    this.value = value;
  }

  public Condition(byte[] row, byte[] family, byte[] qualifier, byte[] value) {
    this(row, family, qualifier, CompareOp.EQUAL, value);
  }

  @Override
  public byte[] getRow() {
    return row;
  }

  @Override
  public String toString() {
    return Bytes.toString(row) + "/" + Bytes.toString(family) + ":" + Bytes.toString(qualifier)
        + " " + compareOp + " " + Bytes.toString(value);
  }
}
