// Stand-in for the cluster scheduler service's instance status.
package com.xiaomi.infra.galaxy.emr.thrift;

public class InstanceStatus {
  public StateCode state;
  public Timeline timeline;

  public StateCode getState() {
    return state;
  }

  public Timeline getTimeline() {
    return timeline;
  }
}
