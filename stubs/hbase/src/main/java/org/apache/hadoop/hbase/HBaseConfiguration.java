package org.apache.hadoop.hbase;

import org.apache.hadoop.conf.Configuration;

/** Stand-in for the cluster library's configuration factory. */
public class HBaseConfiguration {
  /** Hadoop's defaults plus hbase-default.xml and hbase-site.xml when they are on the classpath. */
  public static Configuration create() {
    Configuration conf = new Configuration();
    conf.addResource("hbase-default.xml");
    conf.addResource("hbase-site.xml");
    return conf;
  }
}
