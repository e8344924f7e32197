/*
 * Sends each operation as one HTTP/1.1 request through send, which signs the method, raw path and
 * a millisecond date with the credential and turns any non-2xx answer into an exception carrying
 * the status. Object metadata is read from and written to the headers that FDSObjectMetadata
 * accepts as metadata. Object content read by getObject and sent by putObject passes through one
 * Throttle per direction, shared by all such requests of this client. A listing page comes back as
 * text lines: the first holds the truncated flag and next marker, and each later line holds an
 * encoded name followed by its metadata pairs.
 */
package com.xiaomi.infra.galaxy.fds.client;

import com.xiaomi.infra.galaxy.fds.client.credential.GalaxyFDSCredential;
import com.xiaomi.infra.galaxy.fds.client.exception.GalaxyFDSClientException;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObject;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectListing;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectSummary;
import com.xiaomi.infra.galaxy.fds.client.model.FDSPutObjectRequest;
import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;
import com.xiaomi.infra.galaxy.fds.result.PutObjectResult;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the object store's client: HTTP to the configured endpoint (GET/HEAD/PUT
 * /bucket/object, GET /bucket?... for a listing page, see server.FDSStandIn), each request signed
 * with the credential, content read and sent within the configured bandwidth.
 */
public class GalaxyFDSClient {
  private final GalaxyFDSCredential credential;
  private final String baseUri;
  private final Throttle download;
  private final Throttle upload;
  private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  public GalaxyFDSClient(GalaxyFDSCredential credential, FDSClientConfiguration config) {
    this.credential = credential;
    this.baseUri = config.getBaseUri();
    this.download = new Throttle(config.getDownloadBandwidth());
    this.upload = new Throttle(config.getUploadBandwidth());
  }

  public FDSObject getObject(String bucketName, String objectName)
      throws GalaxyFDSClientException {
    HttpResponse<InputStream> response = send(HttpRequest.newBuilder(), "GET",
        path(bucketName, objectName), "", BodyPublishers.noBody());
    return new FDSObject(metadata(response), download.wrap(response.body()));
  }

  public FDSObjectMetadata getObjectMetadata(String bucketName, String objectName)
      throws GalaxyFDSClientException {
    return metadata(send(HttpRequest.newBuilder(), "HEAD", path(bucketName, objectName), "",
        BodyPublishers.noBody()));
  }

  public PutObjectResult putObject(FDSPutObjectRequest request) throws GalaxyFDSClientException {
    InputStream in = upload.wrap(request.getInputStream());
    long length = request.getInputStreamLength();
    BodyPublisher body = length == 0 ? BodyPublishers.noBody() : BodyPublishers.ofInputStream(() -> in);
    if (length > 0) {
      body = BodyPublishers.fromPublisher(body, length);
    }
    HttpRequest.Builder builder = HttpRequest.newBuilder();
    request.getMetadata().getRawMetadata().forEach(builder::header);
    try (InputStream answer = send(builder, "PUT",
        path(request.getBucketName(), request.getObjectName()), "", body).body()) {
      // This stub returns an empty PutObjectResult, whereas the real client fills the result from
      // the store's reply.
      return new PutObjectResult();
    } catch (IOException e) {
      throw new GalaxyFDSClientException("Failed to put " + request.getObjectName(), e);
    }
  }

  /** Lists the page after the given listing's next marker (from the start when it has none). */
  public FDSObjectListing listNextBatchOfObjects(FDSObjectListing previous)
      throws GalaxyFDSClientException {
    String bucketName = previous.getBucketName();
    String query = "?maxKeys=" + previous.getMaxKeys() + "&withMetaData=" + previous.isWithMetaData()
        + (previous.getNextMarker() == null ? "" : "&marker=" + encode(previous.getNextMarker()));
    String[] lines;
    try (InputStream in = send(HttpRequest.newBuilder(), "GET", "/" + encode(bucketName), query,
        BodyPublishers.noBody()).body()) {
      lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
    } catch (IOException e) {
      throw new GalaxyFDSClientException("Failed to list " + bucketName, e);
    }
    FDSObjectListing listing = new FDSObjectListing();
    listing.setBucketName(bucketName);
    listing.setMaxKeys(previous.getMaxKeys());
    listing.setWithMetaData(previous.isWithMetaData());
    String[] head = lines[0].split("&", -1);
    listing.setTruncated(Boolean.parseBoolean(head[0]));
    listing.setNextMarker(head[1].isEmpty() ? null : decode(head[1]));
    for (int i = 1; i < lines.length; i++) {
      String[] fields = lines[i].split("&");
      FDSObjectMetadata metadata = previous.isWithMetaData() ? new FDSObjectMetadata() : null;
      for (int j = 1; j < fields.length; j++) {
        String[] kv = fields[j].split("=", 2);
        metadata.getRawMetadata().put(decode(kv[0]), decode(kv[1]));
      }
      listing.getObjectSummaries().add(new FDSObjectSummary(bucketName, decode(fields[0]), metadata));
    }
    return listing;
  }

  private HttpResponse<InputStream> send(HttpRequest.Builder builder, String method, String path,
      String query, BodyPublisher body) throws GalaxyFDSClientException {
    String date = String.valueOf(System.currentTimeMillis());
    HttpRequest request = builder.uri(URI.create(baseUri + path + query)).method(method, body)
        .header("x-xiaomi-date", date)
        .header("Authorization", credential.authorization(method, path, date)).build();
    try {
      HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
      if (response.statusCode() / 100 != 2) {
        String message;
        try (InputStream in = response.body()) {
          message = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        throw new GalaxyFDSClientException(method + " " + path + ": " + response.statusCode() + " "
            + message, response.statusCode());
      }
      return response;
    } catch (IOException | InterruptedException e) {
      throw new GalaxyFDSClientException(method + " " + path + " failed", e);
    }
  }

  private static FDSObjectMetadata metadata(HttpResponse<?> response) {
    FDSObjectMetadata metadata = new FDSObjectMetadata();
    response.headers().map().forEach((name, values) -> {
      if (FDSObjectMetadata.isMetadataHeader(name.toLowerCase())) {
        metadata.getRawMetadata().put(name.toLowerCase(), values.get(0));
      }
    });
    return metadata;
  }

  private static String path(String bucketName, String objectName) {
    return "/" + encode(bucketName) + "/" + encode(objectName);
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  /** Shared by all requests of one direction: each chunk waits until the ones before it fit. */
  private static class Throttle {
    private final long bytesPerSecond;
    private long next = System.nanoTime();

    Throttle(long bytesPerSecond) {
      this.bytesPerSecond = bytesPerSecond;
    }

    void acquire(int bytes) throws InterruptedIOException {
      if (bytesPerSecond <= 0 || bytes <= 0) {
        return;
      }
      long wait;
      synchronized (this) {
        long now = System.nanoTime();
        next = Math.max(next, now);
        wait = next - now;
        next += bytes * 1_000_000_000L / bytesPerSecond;
      }
      try {
        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
      } catch (InterruptedException e) {
        throw new InterruptedIOException();
      }
    }

    InputStream wrap(InputStream in) {
      return new FilterInputStream(in) {
        @Override
        public int read() throws IOException {
          int b = super.read();
          acquire(b < 0 ? 0 : 1);
          return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
          int n = super.read(buf, off, len);
          acquire(n);
          return n;
        }
      };
    }
  }
}
