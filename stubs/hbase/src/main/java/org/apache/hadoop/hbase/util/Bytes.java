package org.apache.hadoop.hbase.util;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/** Stand-in for the cluster library's byte helpers: UTF-8 strings, big-endian longs, byte order. */
public class Bytes {
  public static final Comparator<byte[]> BYTES_COMPARATOR =
      (Comparator<byte[]> & Serializable) Bytes::compareTo;

  public static byte[] toBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] toBytes(long v) {
    return ByteBuffer.allocate(8).putLong(v).array();
  }

  public static String toString(byte[] b) {
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }

  public static long toLong(byte[] b) {
    return ByteBuffer.wrap(b).getLong();
  }

  /** Unsigned byte-wise order, a shorter array first when it is a prefix of the other. */
  public static int compareTo(byte[] a, byte[] b) {
    return Arrays.compareUnsigned(a, b);
  }

  public static boolean equals(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }
}
