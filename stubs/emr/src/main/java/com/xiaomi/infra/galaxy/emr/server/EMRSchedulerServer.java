// Stand-in for the cluster scheduler service: answers listInstancesInCluster at /v1/api/scheduler on
// 127.0.0.1 from a JSON data file {"<cluster id>": [{"instanceType", "state" (a StateCode),
// "creationTime" (seconds), "privateIpAddress", "publicIpAddress"}, ...], ...}.
// Usage: EMRSchedulerServer <port> <data file>
package com.xiaomi.infra.galaxy.emr.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.infra.galaxy.emr.client.EMRClientFactory;
import com.xiaomi.infra.galaxy.emr.thrift.InstanceDetail;
import com.xiaomi.infra.galaxy.emr.thrift.InstanceStatus;
import com.xiaomi.infra.galaxy.emr.thrift.StateCode;
import com.xiaomi.infra.galaxy.emr.thrift.Timeline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMRSchedulerServer {
  private static final Gson GSON = new Gson();

  record Row(String instanceType, StateCode state, long creationTime, String privateIpAddress,
      String publicIpAddress) {}

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("Cluster scheduler stand-in on 127.0.0.1:" + server.getAddress().getPort());
  }

  /** Starts the service on 127.0.0.1 at the given port (0 = any free port). */
  public static HttpServer start(int port, Path dataFile) throws IOException {
    Map<String, List<Row>> rows;
    try (Reader reader = Files.newBufferedReader(dataFile)) {
      rows = GSON.fromJson(reader, new TypeToken<Map<String, List<Row>>>() {}.getType());
    }
    Map<String, List<InstanceDetail>> clusters = new HashMap<>();
    rows.forEach((id, list) -> {
      List<InstanceDetail> details = new ArrayList<>();
      for (Row row : list) {
        InstanceDetail detail = new InstanceDetail();
        detail.instanceType = row.instanceType();
        detail.privateIpAddress = row.privateIpAddress();
        detail.publicIpAddress = row.publicIpAddress();
        detail.instanceStatus = new InstanceStatus();
        detail.instanceStatus.state = row.state();
        detail.instanceStatus.timeline = new Timeline();
        detail.instanceStatus.timeline.creationTime = row.creationTime();
        details.add(detail);
      }
      clusters.put(id, details);
    });
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/v1/api/scheduler", exchange -> {
      try (exchange) {
        // Only the presence of the credential header is checked, never its value, whereas the real
        // service authenticates the caller.
        if (exchange.getRequestHeaders().getFirst(EMRClientFactory.CREDENTIAL_HEADER) == null) {
          reply(exchange, 401, "missing credential");
          return;
        }
        JsonObject call = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        String clusterId = call.get("clusterId").getAsString();
        if (!"listInstancesInCluster".equals(call.get("method").getAsString())) {
          reply(exchange, 400, "unknown method");
        } else if (!clusters.containsKey(clusterId)) {
          reply(exchange, 404, "unknown cluster: " + clusterId);
        } else {
          reply(exchange, 200, GSON.toJson(clusters.get(clusterId)));
        }
      }
    });
    server.start();
    return server;
  }

  private static void reply(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
