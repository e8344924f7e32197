package com.xiaomi.infra.hbase.client;

import java.util.Arrays;

import org.apache.hadoop.hbase.HConstants;

public class HBaseClientUtil {
  /**
   * The first row after every row that starts with prefix: the prefix with its last byte below
   * 0xFF raised by one and the bytes after it dropped; the end of the table when there is no such
   * byte.
   */
  public static byte[] getStopRowByPrefixForForwardScan(byte[] prefix) throws HException {
    if (prefix == null) {
      throw new HException("prefix is null");
    }
    for (int i = prefix.length - 1; i >= 0; i--) {
      if (prefix[i] != (byte) 0xFF) {
        byte[] stopRow = Arrays.copyOf(prefix, i + 1);
        stopRow[i]++;
        return stopRow;
      }
    }
    return HConstants.EMPTY_END_ROW;
  }
}
