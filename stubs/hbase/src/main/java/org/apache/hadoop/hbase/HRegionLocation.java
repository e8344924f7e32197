package org.apache.hadoop.hbase;

import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for the location of one region: here the in-memory store, so only its key range. */
public class HRegionLocation {
  private final HRegionInfo regionInfo;

  public HRegionLocation(HRegionInfo regionInfo) {
    this.regionInfo = regionInfo;
  }

  public HRegionInfo getRegionInfo() {
    return regionInfo;
  }

  @Override
  public String toString() {
    return "region=" + Bytes.toString(regionInfo.getRegionName());
  }
}
