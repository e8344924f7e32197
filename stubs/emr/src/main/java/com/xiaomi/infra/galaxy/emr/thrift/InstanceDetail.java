// Stand-in for the cluster scheduler service's description of one instance.
package com.xiaomi.infra.galaxy.emr.thrift;

public class InstanceDetail {
  public String instanceType;
  public String privateIpAddress;
  public String publicIpAddress;
  public InstanceStatus instanceStatus;

  public InstanceStatus getInstanceStatus() {
    return instanceStatus;
  }
}
