package com.xiaomi.infra.galaxy.fds.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.infra.galaxy.fds.client.credential.BasicFDSCredential;
import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;
import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata.PredefinedMetadata;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stand-in for the object store server, on 127.0.0.1, holding one bucket in memory. The bucket is
 * filled from the files of a folder (object name = path below the folder), stored unencrypted; a
 * file NAME.properties beside a file NAME gives its metadata headers. Every object put is stored
 * AES-encrypted and marked x-xiaomi-server-side-encryption: AES256, as a bucket with default
 * encryption does. Requests must carry the credential's Authorization (403 otherwise); what the
 * store doesn't hold is 404. A listing lists the names after its marker "bucket/name"; a page's
 * body is a line "truncated&nextMarker", then one line per object: its name, then "&header=value"
 * for each metadata header when asked; all URL-encoded.
 */
public class FDSStandIn implements HttpHandler {
  private record StoredObject(byte[] data, byte[] iv, Map<String, String> metadata) {
  }

  private final NavigableMap<String, StoredObject> objects = new ConcurrentSkipListMap<>();
  private final String bucket;
  private final BasicFDSCredential credential;
  private final SecretKey key;
  private final SecureRandom random = new SecureRandom();
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private HttpServer server;

  private FDSStandIn(String bucket, BasicFDSCredential credential) throws Exception {
    this.bucket = bucket;
    this.credential = credential;
    KeyGenerator generator = KeyGenerator.getInstance("AES");
    generator.init(256);
    this.key = generator.generateKey();
  }

  /** Arguments: port bucket folder accessKey secretKey. */
  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      System.err.println("Usage: FDSStandIn port bucket folder accessKey secretKey");
      System.exit(1);
    }
    FDSStandIn standIn = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]), args[3], args[4]);
    System.out.println("Object store stand-in at http://127.0.0.1:" + standIn.getPort() + ", bucket "
        + args[1] + " with " + standIn.objects.size() + " objects");
  }

  public static FDSStandIn start(int port, String bucket, Path folder, String accessKey,
      String secretKey) throws Exception {
    FDSStandIn standIn = new FDSStandIn(bucket, new BasicFDSCredential(accessKey, secretKey));
    standIn.load(folder);
    standIn.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    standIn.server.createContext("/", standIn);
    standIn.server.setExecutor(standIn.pool);
    standIn.server.start();
    return standIn;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    pool.shutdown();
  }

  private void load(Path folder) throws IOException {
    List<Path> files;
    try (Stream<Path> walk = Files.walk(folder)) {
      files = walk.filter(Files::isRegularFile).toList();
    }
    for (Path file : files) {
      String name = file.getFileName().toString();
      if (name.endsWith(".properties") && files.contains(
          file.resolveSibling(name.substring(0, name.length() - ".properties".length())))) {
        continue;
      }
      Map<String, String> metadata = new TreeMap<>();
      Path properties = file.resolveSibling(name + ".properties");
      if (Files.isRegularFile(properties)) {
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(properties)) {
          p.load(reader);
        }
        p.forEach((k, v) -> metadata.put(k.toString().toLowerCase(), v.toString()));
      }
      byte[] data = Files.readAllBytes(file);
      metadata.put(PredefinedMetadata.ContentLength.getHeader(), String.valueOf(data.length));
      objects.put(folder.relativize(file).toString(), new StoredObject(data, null, metadata));
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath().substring(1);
      int slash = path.indexOf('/');
      String bucketName = slash < 0 ? path : path.substring(0, slash);
      String objectName = slash < 0 ? "" : path.substring(slash + 1);
      String date = exchange.getRequestHeaders().getFirst("x-xiaomi-date");
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (date == null || authorization == null || !MessageDigest.isEqual(
          authorization.getBytes(StandardCharsets.UTF_8), credential.authorization(method,
              exchange.getRequestURI().getRawPath(), date).getBytes(StandardCharsets.UTF_8))) {
        reply(exchange, 403, "Bad credential");
      } else if (!bucketName.equals(bucket)) {
        reply(exchange, 404, "No bucket " + bucketName);
      } else if (objectName.isEmpty() && method.equals("GET")) {
        list(exchange);
      } else if (method.equals("PUT")) {
        put(exchange, objectName);
      } else if (method.equals("GET") || method.equals("HEAD")) {
        get(exchange, objectName, method.equals("HEAD"));
      } else {
        reply(exchange, 405, "Unsupported " + method);
      }
    } catch (Exception e) {
      reply(exchange, 500, e.toString());
    }
  }

  private void list(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    int maxKeys = Integer.parseInt(query.getOrDefault("maxKeys", "1000"));
    boolean withMetaData = Boolean.parseBoolean(query.get("withMetaData"));
    String marker = query.get("marker");
    if (marker != null && !marker.startsWith(bucket + "/")) {
      reply(exchange, 400, "Marker not in bucket/name form: " + marker);
      return;
    }
    Iterator<Map.Entry<String, StoredObject>> it = (marker == null ? objects
        : objects.tailMap(marker.substring(bucket.length() + 1), false)).entrySet().iterator();
    StringBuilder body = new StringBuilder();
    String last = null;
    for (int i = 0; i < maxKeys && it.hasNext(); i++) {
      Map.Entry<String, StoredObject> entry = it.next();
      last = entry.getKey();
      body.append('\n').append(encode(last));
      if (withMetaData) {
        entry.getValue().metadata().forEach(
            (k, v) -> body.append('&').append(encode(k)).append('=').append(encode(v)));
      }
    }
    boolean truncated = it.hasNext();
    reply(exchange, 200, truncated + "&" + (truncated ? encode(bucket + "/" + last) : "") + body);
  }

  private void get(HttpExchange exchange, String objectName, boolean head) throws Exception {
    StoredObject object = objects.get(objectName);
    if (object == null) {
      reply(exchange, 404, "No object " + objectName);
      return;
    }
    object.metadata().forEach(exchange.getResponseHeaders()::add);
    if (head) {
      exchange.sendResponseHeaders(200, -1);
      return;
    }
    reply(exchange, 200, object.iv() == null ? object.data() : crypt(Cipher.DECRYPT_MODE, object));
  }

  private void put(HttpExchange exchange, String objectName) throws Exception {
    byte[] data = exchange.getRequestBody().readAllBytes();
    Map<String, String> metadata = new TreeMap<>();
    exchange.getRequestHeaders().forEach((name, values) -> {
      if (FDSObjectMetadata.isMetadataHeader(name.toLowerCase())) {
        metadata.put(name.toLowerCase(), values.get(0));
      }
    });
    metadata.put(PredefinedMetadata.ContentLength.getHeader(), String.valueOf(data.length));
    metadata.put(PredefinedMetadata.ServerSideEncryption.getHeader(), "AES256");
    byte[] iv = new byte[12];
    random.nextBytes(iv);
    StoredObject plain = new StoredObject(data, iv, metadata);
    objects.put(objectName, new StoredObject(crypt(Cipher.ENCRYPT_MODE, plain), iv, metadata));
    reply(exchange, 200, "");
  }

  private byte[] crypt(int mode, StoredObject object) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, key, new GCMParameterSpec(128, object.iv()));
    return cipher.doFinal(object.data());
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static void reply(HttpExchange exchange, int status, String text) throws IOException {
    reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
  }
}
