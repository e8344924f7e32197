package org.apache.hadoop.hbase.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for the cluster library's thread helpers. */
public class Threads {
  /** Daemon threads named prefix-1, prefix-2, ... */
  public static ThreadFactory newDaemonThreadFactory(final String prefix) {
    final AtomicInteger n = new AtomicInteger();
    return r -> {
      Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
      t.setDaemon(true);
      return t;
    };
  }
}
