package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.coprocessor.AggregateImplementation;
import org.apache.hadoop.hbase.coprocessor.AggregateProtocol;
import org.apache.hadoop.hbase.coprocessor.MultiRowMutationEndpoint;
import org.apache.hadoop.hbase.coprocessor.MultiRowMutationProtocol;
import org.apache.hadoop.hbase.coprocessor.example.BulkDeleteEndpoint;
import org.apache.hadoop.hbase.coprocessor.example.BulkDeleteProtocol;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the cluster itself: one in-memory table per name in the JVM, made on first use.
 * Rows sort byte-wise; each cell keeps one value and the time it was written. The table is split
 * into regions at the keys listed (comma-separated) in the setting hbase.stub.split.keys of the
 * configuration that first used it; one region when unset. Each region answers the endpoints
 * AggregateProtocol, MultiRowMutationProtocol and BulkDeleteProtocol.
 */
public class MemTable {
  public static final String SPLIT_KEYS = "hbase.stub.split.keys";
  private static final Map<String, MemTable> TABLES = new ConcurrentHashMap<>();

  /**
   * Holds one value per cell, where HBase keeps several timestamped versions of each cell.
   */
  private record Cell(long ts, byte[] value) {
  }

  private final List<HRegionInfo> regions = new ArrayList<>();
  private final TreeMap<byte[], TreeMap<byte[], TreeMap<byte[], Cell>>> rows =
      new TreeMap<>(Bytes.BYTES_COMPARATOR);

  private MemTable(String name, String[] splitKeys) {
    TreeSet<byte[]> starts = new TreeSet<>(Bytes.BYTES_COMPARATOR);
    starts.add(HConstants.EMPTY_START_ROW);
    for (String k : splitKeys == null ? new String[0] : splitKeys) {
      starts.add(Bytes.toBytes(k.trim()));
    }
    for (byte[] s : starts) {
      byte[] end = starts.higher(s);
      regions.add(new HRegionInfo(name, s, end == null ? HConstants.EMPTY_END_ROW : end));
    }
  }

  public static MemTable of(Configuration conf, String name) {
    // Split keys are read only when a name is first seen, so settings in later configurations are
    // ignored. The regions never split afterwards, unlike HBase, where regions split as they grow.
    return TABLES.computeIfAbsent(name, n -> new MemTable(n, conf.getStrings(SPLIT_KEYS)));
  }

  /** Regions with keys in [startKey, endKey]; null or empty keys are open; reversed keys swap. */
  public List<HRegionInfo> regionsInRange(byte[] startKey, byte[] endKey) {
    byte[] lo = startKey == null ? HConstants.EMPTY_START_ROW : startKey;
    byte[] hi = endKey == null ? HConstants.EMPTY_END_ROW : endKey;
    if (hi.length > 0 && Bytes.compareTo(lo, hi) > 0) {
      byte[] t = lo;
      lo = hi;
      hi = t;
    }
    List<HRegionInfo> out = new ArrayList<>();
    for (HRegionInfo r : regions) {
      if ((hi.length == 0 || Bytes.compareTo(r.getStartKey(), hi) <= 0)
          && (r.getEndKey().length == 0 || Bytes.compareTo(r.getEndKey(), lo) > 0)) {
        out.add(r);
      }
    }
    return out;
  }

  public HRegionInfo regionOf(byte[] row) {
    return regions.stream().filter(r -> r.containsRow(row)).findFirst().get();
  }

  public <T> T endpoint(Class<T> protocol, HRegionInfo region) {
    // Only these three protocols are served, and each call builds a fresh endpoint that runs on
    // the caller's thread. HBase would instead route the call to the server that hosts the region.
    Object e = protocol == AggregateProtocol.class ? new AggregateImplementation(this, region)
        : protocol == MultiRowMutationProtocol.class ? new MultiRowMutationEndpoint(this, region)
        : protocol == BulkDeleteProtocol.class ? new BulkDeleteEndpoint(this, region) : null;
    if (e == null) {
      throw new IllegalArgumentException("No endpoint for protocol " + protocol.getName());
    }
    return protocol.cast(e);
  }

  public synchronized Result get(Get get) {
    Result r = view(get.getRow(), get.getFamilyMap());
    return r == null ? new Result() : r;
  }

  /** The rows of the scan, within the region when one is given. */
  public synchronized List<Result> scan(Scan scan, HRegionInfo region) {
    byte[] start = scan.getStartRow();
    byte[] stop = scan.getStopRow();
    boolean rev = scan.getReverse();
    List<Result> out = new ArrayList<>();
    if (start.length > 0 && stop.length > 0 && Bytes.compareTo(start, stop) * (rev ? -1 : 1) > 0) {
      return out;
    }
    NavigableMap<byte[], ?> m = rows;
    if (!rev) {
      m = m.tailMap(start, true);
      m = stop.length > 0 ? m.headMap(stop, false) : m;
    } else {
      m = start.length > 0 ? m.headMap(start, true) : m;
      m = (stop.length > 0 ? m.tailMap(stop, false) : m).descendingMap();
    }
    for (byte[] row : m.keySet()) {
      Result r = region == null || region.containsRow(row) ? view(row, scan.getFamilyMap()) : null;
      if (r != null) {
        out.add(r);
      }
    }
    return out;
  }

  private Result view(byte[] row, Map<byte[], NavigableSet<byte[]>> columns) {
    TreeMap<byte[], NavigableMap<byte[], byte[]>> out = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    rows.getOrDefault(row, new TreeMap<>()).forEach((f, cells) -> {
      NavigableSet<byte[]> qs = columns.get(f);
      if (columns.isEmpty() || qs != null) {
        TreeMap<byte[], byte[]> o = new TreeMap<>(Bytes.BYTES_COMPARATOR);
        cells.forEach((q, c) -> {
          if (qs == null || qs.isEmpty() || qs.contains(q)) {
            o.put(q, c.value);
          }
        });
        if (!o.isEmpty()) {
          out.put(f, o);
        }
      }
    });
    return out.isEmpty() ? null : new Result(row, out);
  }

  private TreeMap<byte[], Cell> family(byte[] row, byte[] family) {
    return rows.computeIfAbsent(row, k -> new TreeMap<>(Bytes.BYTES_COMPARATOR))
        .computeIfAbsent(family, k -> new TreeMap<>(Bytes.BYTES_COMPARATOR));
  }

  private byte[] value(byte[] row, byte[] family, byte[] qualifier) {
    Cell c = rows.containsKey(row) && rows.get(row).containsKey(family)
        ? rows.get(row).get(family).get(qualifier) : null;
    return c == null ? null : c.value;
  }

  /** Applies a Put (it needs a column) or a Delete (no family = the whole row). */
  public synchronized void apply(Mutation m) {
    byte[] row = m.getRow();
    if (m instanceof Put p) {
      if (p.getFamilyMap().isEmpty()) {
        throw new IllegalArgumentException("No columns to insert");
      }
      long ts = p.getTimeStamp() == Long.MAX_VALUE ? System.currentTimeMillis() : p.getTimeStamp();
      // The new cell replaces the old one even when its timestamp is older. HBase would keep both
      // versions and still read the newer one.
      p.getFamilyMap().forEach((f, qs) ->
          qs.forEach((q, v) -> family(row, f).put(q, new Cell(ts, v))));
    } else if (m.getFamilyMap().isEmpty()) {
      deleteVersions(row, null, null, null, false);
    } else {
      m.getFamilyMap().forEach((f, qs) -> {
        if (qs.isEmpty()) {
          deleteVersions(row, f, null, null, false);
        }
        qs.keySet().forEach(q -> deleteVersions(row, f, q, null, false));
      });
    }
  }

  /**
   * Deletes the cells of a row (of one family, of one column when given) written at or before ts,
   * or exactly at ts when exact; all of them when ts is null. Answers how many were deleted.
   */
  public synchronized int deleteVersions(byte[] row, byte[] family, byte[] qualifier, Long ts,
      boolean exact) {
    TreeMap<byte[], TreeMap<byte[], Cell>> r = rows.get(row);
    if (r == null) {
      return 0;
    }
    int n = 0;
    for (Map.Entry<byte[], TreeMap<byte[], Cell>> f : r.entrySet()) {
      if (family == null || Bytes.equals(family, f.getKey())) {
        int before = f.getValue().size();
        f.getValue().entrySet().removeIf(e -> (qualifier == null || Bytes.equals(qualifier,
            e.getKey())) && (ts == null
            || (exact ? e.getValue().ts == ts : e.getValue().ts <= ts)));
        n += before - f.getValue().size();
      }
    }
    r.values().removeIf(Map::isEmpty);
    if (r.isEmpty()) {
      rows.remove(row);
    }
    return n;
  }

  /** "value compareOp cell value"; a null or empty value holds when the cell is absent. */
  public synchronized boolean check(Condition c) {
    byte[] cur = value(c.row, c.family, c.qualifier == null ? new byte[0] : c.qualifier);
    if (c.value == null || c.value.length == 0) {
      return cur == null || cur.length == 0;
    }
    if (cur == null) {
      return false;
    }
    int cmp = Bytes.compareTo(c.value, cur);
    switch (c.compareOp) {
      case LESS: return cmp < 0;
      case LESS_OR_EQUAL: return cmp <= 0;
      case EQUAL: return cmp == 0;
      case NOT_EQUAL: return cmp != 0;
      case GREATER_OR_EQUAL: return cmp >= 0;
      case GREATER: return cmp > 0;
      default: return false;
    }
  }

  public synchronized boolean checkAndMutate(Condition c, Mutation m) {
    if (!check(c)) {
      return false;
    }
    apply(m);
    return true;
  }

  /** Adds to 8-byte cells (missing = 0); any other cell fails the whole increment. */
  public synchronized Result increment(Increment inc) throws IOException {
    byte[] row = inc.getRow();
    TreeMap<byte[], NavigableMap<byte[], byte[]>> out = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    for (Map.Entry<byte[], TreeMap<byte[], Long>> f : inc.getFamilyMap().entrySet()) {
      for (byte[] q : f.getValue().keySet()) {
        byte[] v = value(row, f.getKey(), q);
        if (v != null && v.length != 8) {
          throw new IOException("Attempted to increment field that isn't 64 bits wide");
        }
      }
    }
    long ts = System.currentTimeMillis();
    inc.getFamilyMap().forEach((f, qs) -> qs.forEach((q, amount) -> {
      byte[] v = value(row, f, q);
      byte[] sum = Bytes.toBytes((v == null ? 0 : Bytes.toLong(v)) + amount);
      family(row, f).put(q, new Cell(ts, sum));
      out.computeIfAbsent(f, k -> new TreeMap<>(Bytes.BYTES_COMPARATOR)).put(q, sum);
    }));
    return new Result(row, out);
  }
}
