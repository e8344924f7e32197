package org.apache.hadoop.hbase.client;

/** Stand-in for a cluster connection; the in-memory store needs none, so it has no members. */
public interface HConnection {
}
