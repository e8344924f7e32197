package org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.MemTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;

/** Stand-in for the aggregation endpoint of one region of the in-memory store. */
public class AggregateImplementation implements AggregateProtocol {
  private final MemTable table;
  private final HRegionInfo region;

  public AggregateImplementation(MemTable table, HRegionInfo region) {
    this.table = table;
    this.region = region;
  }

  @Override
  public <T, S> T getMax(ColumnInterpreter<T, S> ci, Scan scan) throws IOException {
    T max = null;
    for (T v : values(ci, scan)) {
      max = max == null || ci.compare(max, v) < 0 ? v : max;
    }
    return max;
  }

  @Override
  public <T, S> Set<S> getUnique(ColumnInterpreter<T, S> ci, Scan scan) throws IOException {
    Set<S> unique = new HashSet<>();
    for (T v : values(ci, scan)) {
      unique.add(ci.castToReturnType(v));
    }
    return unique;
  }

  /** The readable values of the scan's family in this region's rows of the scan. */
  private <T, S> List<T> values(ColumnInterpreter<T, S> ci, Scan scan) throws IOException {
    if (scan.getFamilyMap().size() != 1) {
      throw new IOException("There must be only one family.");
    }
    byte[] family = scan.getFamilyMap().firstKey();
    List<T> out = new ArrayList<>();
    for (Result r : table.scan(scan, region)) {
      for (var cell : r.getFamilyMap(family).entrySet()) {
        T v = ci.getValue(family, cell.getKey(), cell.getValue());
        if (v != null) {
          out.add(v);
        }
      }
    }
    return out;
  }
}
