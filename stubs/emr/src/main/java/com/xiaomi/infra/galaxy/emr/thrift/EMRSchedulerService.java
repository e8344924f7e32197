// Stand-in for the cluster scheduler service's interface.
package com.xiaomi.infra.galaxy.emr.thrift;

import java.io.IOException;
import java.util.List;

public class EMRSchedulerService {
  public interface Iface {
    /** Fails with the service's message, e.g. for an unknown cluster. */
    List<InstanceDetail> listInstancesInCluster(String clusterId) throws IOException;
  }
}
