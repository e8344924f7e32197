// Stand-in for the cluster scheduler service's instance states.
package com.xiaomi.infra.galaxy.emr.thrift;

public enum StateCode {
  I_PENDING, I_RUNNING, I_STOPPING, I_STOPPED, I_TERMINATED, I_FAILED
}
