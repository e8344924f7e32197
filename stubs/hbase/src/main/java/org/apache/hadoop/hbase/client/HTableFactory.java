package org.apache.hadoop.hbase.client;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for the factory of table handles. */
public class HTableFactory {
  public HTableInterface createHTableInterface(Configuration config, byte[] tableName) {
    return new HTable(config, Bytes.toString(tableName));
  }
}
