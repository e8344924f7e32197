/*
 * Creates HBase table handles as the stock factory does, then applies the autoflush setting read
 * from the configuration.
 */
package com.xiaomi.infra.hbase.client.tablepool;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTableInterface;

/**
 * A simple HTableFactory with autoFlush settings
 */
public class HTableFactory extends org.apache.hadoop.hbase.client.HTableFactory {
  @Override
  public HTableInterface createHTableInterface(Configuration config,
                                               byte[] tableName) {
    HTableInterface hTable = super.createHTableInterface(config, tableName);
    // If "hbase.client.autoflush" is unset, true is used and each write is sent at once; false
    // lets writes buffer on the client until flushed.
    hTable.setAutoFlush(config.getBoolean("hbase.client.autoflush", true));
    return hTable;
  }
}
