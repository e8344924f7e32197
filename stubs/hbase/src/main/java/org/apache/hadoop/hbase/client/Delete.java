package org.apache.hadoop.hbase.client;

/** Stand-in for a delete: the whole row, families (no qualifiers) or single columns. */
public class Delete extends Mutation {
  public Delete(byte[] row) {
    this.row = row;
  }

  public Delete deleteFamily(byte[] family) {
    family(family).clear();
    return this;
  }

  /** The store keeps one version per cell, so this deletes the column. */
  public Delete deleteColumn(byte[] family, byte[] qualifier) {
    family(family).put(qualifier, null);
    return this;
  }

  public Delete deleteColumns(byte[] family, byte[] qualifier) {
    return deleteColumn(family, qualifier);
  }
}
