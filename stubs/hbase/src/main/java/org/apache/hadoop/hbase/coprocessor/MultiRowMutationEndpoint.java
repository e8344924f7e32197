package org.apache.hadoop.hbase.coprocessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Condition;
import org.apache.hadoop.hbase.client.MemTable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for the multi-row mutation endpoint of one region of the in-memory store. */
public class MultiRowMutationEndpoint implements MultiRowMutationProtocol {
  private final MemTable table;
  private final HRegionInfo region;

  public MultiRowMutationEndpoint(MemTable table, HRegionInfo region) {
    this.table = table;
    this.region = region;
  }

  @Override
  public List<Condition> mutateRowsWithConditions(List<Mutation> mutations,
      List<Condition> conditions) throws IOException {
    List<Row> rows = new ArrayList<>(mutations);
    rows.addAll(conditions);
    for (Row r : rows) {
      if (!region.containsRow(r.getRow())) {
        throw new IOException("Requested row out of range: " + Bytes.toString(r.getRow()));
      }
    }
    synchronized (table) {
      List<Condition> failed = new ArrayList<>();
      for (Condition c : conditions) {
        if (!table.check(c)) {
          failed.add(c);
        }
      }
      if (failed.isEmpty()) {
        mutations.forEach(table::apply);
      }
      return failed;
    }
  }
}
