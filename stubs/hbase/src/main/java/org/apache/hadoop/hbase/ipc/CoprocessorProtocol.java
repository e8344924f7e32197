package org.apache.hadoop.hbase.ipc;

/** Stand-in for the marker interface of a coprocessor endpoint protocol. */
public interface CoprocessorProtocol {
}
