package com.xiaomi.common.perfcounter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

/** Stand-in for the metrics library: each counter's count and total time (ms), kept in memory. */
public class PerfCounter {
  private static final Map<String, AtomicLongArray> COUNTERS = new ConcurrentHashMap<>();

  public static void count(String name, long count) {
    count(name, count, 0);
  }

  public static void count(String name, long count, long costMs) {
    AtomicLongArray c = COUNTERS.computeIfAbsent(name, n -> new AtomicLongArray(2));
    c.addAndGet(0, count);
    c.addAndGet(1, costMs);
  }

  public static long getCount(String name) {
    AtomicLongArray c = COUNTERS.get(name);
    return c == null ? 0 : c.get(0);
  }

  public static long getTotalTime(String name) {
    AtomicLongArray c = COUNTERS.get(name);
    return c == null ? 0 : c.get(1);
  }
}
