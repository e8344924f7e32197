package org.apache.hadoop.hbase.client.coprocessor;

import java.io.IOException;

/** Stand-in for the per-region call and its result callback used by coprocessorExec. */
public abstract class Batch {
  public interface Call<T, R> {
    R call(T instance) throws IOException;
  }

  public interface Callback<R> {
    void update(byte[] region, byte[] row, R result);
  }
}
