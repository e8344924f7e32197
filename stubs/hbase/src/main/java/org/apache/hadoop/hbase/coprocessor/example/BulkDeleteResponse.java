package org.apache.hadoop.hbase.coprocessor.example;

/** Stand-in for the bulk delete answer: rows touched and cells (versions) deleted. */
public class BulkDeleteResponse {
  private final long rowsDeleted;
  private final long versionsDeleted;

  public BulkDeleteResponse(long rowsDeleted, long versionsDeleted) {
    this.rowsDeleted = rowsDeleted;
    this.versionsDeleted = versionsDeleted;
  }

  public long getRowsDeleted() {
    return rowsDeleted;
  }

  public long getVersionsDeleted() {
    return versionsDeleted;
  }
}
