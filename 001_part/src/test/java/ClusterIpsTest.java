/*
 * Runs ClusterIps end to end against a local EMRSchedulerServer fed from a temporary JSON file
 * describing one cluster's instances, and captures what it prints. A second test checks that init
 * rejects an argument list one short of the expected four.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.infra.galaxy.emr.server.EMRSchedulerServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterIpsTest {
  @Test
  void printsOnlyRunningInstances(@TempDir Path dir) throws Exception {
    Path data = Files.writeString(dir.resolve("clusters.json"), "{\"c1\": ["
        + "{\"instanceType\": \"master\", \"state\": \"I_RUNNING\", \"creationTime\": 1700000000,"
        + " \"privateIpAddress\": \"10.0.0.1\", \"publicIpAddress\": \"203.0.113.1\"},"
        + "{\"instanceType\": \"core\", \"state\": \"I_STOPPED\", \"creationTime\": 1700000600,"
        + " \"privateIpAddress\": \"10.0.0.3\", \"publicIpAddress\": \"203.0.113.3\"}]}");
    // The port is read back from the server's address to build the endpoint argument, so 0 here is
    // not the port in use.
    HttpServer server = EMRSchedulerServer.start(0, data);
    PrintStream out = System.out;
    TimeZone zone = TimeZone.getDefault();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      // Pins the default zone so the printed creation time matches the expected string on any
      // machine.
      TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
      System.setOut(new PrintStream(buf, true));
      ClusterIps.main(new String[] {"ak", "sk", "http://127.0.0.1:" + server.getAddress().getPort(), "c1"});
    } finally {
      // Stdout and the zone are restored before asserting, so a failed run does not leak into
      // other tests.
      System.setOut(out);
      TimeZone.setDefault(zone);
      server.stop(0);
    }
    // Only the running master appears: its type, creation time and two IP lines, then an empty
    // line; the stopped core instance is left out.
    assertEquals(String.join(System.lineSeparator(), "master", "2023-11-14 22:13:20",
        "PRIVATE_IP:10.0.0.1", "PUBLIC_IP:203.0.113.1", "", ""), buf.toString());
  }

  @Test
  void otherArgumentCountThrows() {
    assertThrows(RuntimeException.class, () -> ClusterIps.init(new String[] {"ak", "sk", "http://127.0.0.1:1"}));
  }
}
