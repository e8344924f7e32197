package org.apache.hadoop.hbase.client;

import java.io.IOException;

/** Stand-in for a scanner over rows. */
public interface ResultScanner {
  /** The next row, or null after the last. */
  Result next() throws IOException;

  void close();
}
