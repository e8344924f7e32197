// Stand-in for the cluster scheduler service client library's factory: its clients send JSON over
// HTTP to the URL they are given, with the credential in each request.
package com.xiaomi.infra.galaxy.emr.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.infra.galaxy.emr.thrift.EMRSchedulerService;
import com.xiaomi.infra.galaxy.emr.thrift.InstanceDetail;
import com.xiaomi.infra.galaxy.rpc.thrift.Credential;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

/**
 * The returned service sends JSON over HTTP with the credential in plain text in one header, where
 * the real client library speaks Thrift over HTTP.
 */
public class EMRClientFactory {
  public static final String CREDENTIAL_HEADER = "X-Credential";
  private static final Gson GSON = new Gson();
  private final Credential credential;

  public EMRClientFactory(Credential credential) {
    this.credential = credential;
  }

  public EMRSchedulerService.Iface newEMRSchedulerService(String url) {
    HttpClient http = HttpClient.newHttpClient();
    return clusterId -> {
      JsonObject call = new JsonObject();
      call.addProperty("method", "listInstancesInCluster");
      call.addProperty("clusterId", clusterId);
      HttpRequest request = HttpRequest.newBuilder(URI.create(url))
          .header(CREDENTIAL_HEADER, credential.getType() + " " + credential.getSecretKeyId() + ":" + credential.getSecretKey())
          .POST(HttpRequest.BodyPublishers.ofString(call.toString())).build();
      HttpResponse<String> response;
      try {
        response = http.send(request, HttpResponse.BodyHandlers.ofString());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }
      if (response.statusCode() != 200) {
        throw new IOException("HTTP " + response.statusCode() + ": " + response.body());
      }
      return GSON.fromJson(response.body(), new TypeToken<List<InstanceDetail>>() {}.getType());
    };
  }
}
