package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for puts and deletes of one row that are applied together. */
public class RowMutations implements Row, Serializable {
  private final byte[] row;
  private final List<Mutation> mutations = new ArrayList<>();

  public RowMutations(byte[] row) {
    this.row = row;
  }

  public void add(Put p) throws IOException {
    internalAdd(p);
  }

  public void add(Delete d) throws IOException {
    internalAdd(d);
  }

  private void internalAdd(Mutation m) throws IOException {
    if (!Bytes.equals(row, m.getRow())) {
      throw new IOException("The row in the mutation doesn't match the original one");
    }
    mutations.add(m);
  }

  @Override
  public byte[] getRow() {
    return row;
  }

  public List<Mutation> getMutations() {
    return mutations;
  }
}
