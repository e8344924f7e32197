package examples;

import com.xiaomi.infra.galaxy.client.GalaxyAdmin;
import com.xiaomi.infra.galaxy.common.model.AttributeType;
import com.xiaomi.infra.galaxy.common.model.CreateTableRequest;
import com.xiaomi.infra.galaxy.common.model.GetRequest;
import com.xiaomi.infra.galaxy.common.model.ScanRequest;
import com.xiaomi.infra.galaxy.common.model.SetRequest;
import java.util.Map;

/**
 * Against the table service stand-in (endpoint from -Dgalaxy.endpoint=host:port, by default
 * 127.0.0.1:8300): creates a table, sets two rows, gets one, scans, and prints the results.
 * Arg: the app id (default app1).
 */
public class GalaxyAdminExample {
  public static void main(String[] args) {
    GalaxyAdmin admin = GalaxyAdmin.createInstance(args.length > 0 ? args[0] : "app1");
    if (admin == null) {
      return;
    }
    System.out.println(admin.createTable(new CreateTableRequest("fruit", "name",
        Map.of("name", AttributeType.STRING, "price", AttributeType.DOUBLE))));
    System.out.println(admin.set(new SetRequest("fruit", Map.of("name", "apple", "price", 1.5))));
    System.out.println(admin.set(new SetRequest("fruit", Map.of("name", "pear", "price", 2.25))));
    System.out.println(admin.get(new GetRequest("fruit", "pear")));
    System.out.println(admin.scan(new ScanRequest("fruit", null, 10)));
  }
}
