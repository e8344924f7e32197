// Stand-in for the cluster scheduler service's instance timeline.
package com.xiaomi.infra.galaxy.emr.thrift;

public class Timeline {
  /** Seconds since the epoch. */
  public long creationTime;

  public long getCreationTime() {
    return creationTime;
  }
}
