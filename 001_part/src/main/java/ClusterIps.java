/*
 * Lists the running instances of one EMR cluster and prints each one's type, creation time, and
 * private and public IP addresses. init must run before any client call: it reads four arguments
 * into static fields and builds the scheduler client that main then uses. secondToDate turns the
 * creation time from seconds into a readable timestamp.
 */
import com.xiaomi.infra.galaxy.emr.client.EMRClientFactory;
import com.xiaomi.infra.galaxy.emr.thrift.EMRSchedulerService;
import com.xiaomi.infra.galaxy.emr.thrift.InstanceDetail;
import com.xiaomi.infra.galaxy.emr.thrift.StateCode;
import com.xiaomi.infra.galaxy.rpc.thrift.Credential;
import com.xiaomi.infra.galaxy.rpc.thrift.UserType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ClusterIps {
  private static String secretKeyId;
  private static String secretKey;
  private static String endpoint;
  private static String clusterId;
  private static EMRSchedulerService.Iface client;

  public static void init(String[] args) {
    // Fails fast unless exactly four arguments arrive, in the order key id, key, endpoint, cluster
    // id.
    if (args.length != 4) {
      throw new RuntimeException("Number of args is not equal to 4, e.g. ${AK} ${SK} ${Endpoint} ${ClusterId}");
    }
    secretKeyId = args[0];
    secretKey = args[1];
    endpoint = args[2];
    clusterId = args[3];
    Credential credential = new Credential().setType(UserType.APP_SECRET).setSecretKeyId(secretKeyId).setSecretKey(secretKey);
    EMRClientFactory factory = new EMRClientFactory(credential);
    // The scheduler path is appended directly to the endpoint string.
    client = factory.newEMRSchedulerService(endpoint + "/v1/api/scheduler");
  }

  public static void main(String[] args) throws Exception {
    init(args);

    List<InstanceDetail> instanceDetailList = client.listInstancesInCluster(clusterId);
    for (InstanceDetail instanceDetail : instanceDetailList) {
      // Instances in any state other than I_RUNNING are skipped without output.
      if (instanceDetail.getInstanceStatus().getState() == StateCode.I_RUNNING) {
        System.out.println(instanceDetail.instanceType);
        System.out.println(secondToDate(instanceDetail.getInstanceStatus().getTimeline().getCreationTime()));
        System.out.println("PRIVATE_IP:" + instanceDetail.privateIpAddress);
        System.out.println("PUBLIC_IP:" + instanceDetail.publicIpAddress);
        System.out.println();
      }
    }
  }

  private static String secondToDate(long second) {
    String pattern = "yyyy-MM-dd HH:mm:ss";
    Calendar calendar = Calendar.getInstance();
    // The timeline value is in seconds, so it is scaled to milliseconds, e.g. 1 becomes 1000. Both
    // Calendar and SimpleDateFormat use the JVM's default time zone.
    calendar.setTimeInMillis(second * 1000);
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    return format.format(calendar.getTime());
  }
}
