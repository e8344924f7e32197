package org.apache.hadoop.hbase.filter;

/** Stand-in for the cluster library's compare filter; only its operators are used. */
public abstract class CompareFilter {
  /** In a check the given value is on the left: GREATER holds when it exceeds the cell's. */
  public enum CompareOp { LESS, LESS_OR_EQUAL, EQUAL, NOT_EQUAL, GREATER_OR_EQUAL, GREATER, NO_OP }
}
