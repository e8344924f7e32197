// Stand-in for the table service that 003_client's GalaxyAdmin talks to: JSON over HTTP at
// /developer/<Operation>, tables and rows kept in memory per app, apps (secret key, info, users) read
// from a data file. Signed requests are checked against the app's secret key.
package com.xiaomi.infra.galaxy.sds.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SDSServer implements HttpHandler {
  // the client's ReturnCode results
  static final int SUCCESS = 0, APP_NOT_EXIST = 10, SIGNATURE_INVALID = 11, TABLE_NOT_EXIST = 12,
      TABLE_ALREADY_EXIST = 13, INVALID_ARGUMENT = 14;
  // numbers in numeric order, anything else by its text
  static final Comparator<Object> KEYS = (a, b) -> a instanceof Number && b instanceof Number
      ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
      : String.valueOf(a).compareTo(String.valueOf(b));
  static final ObjectMapper MAPPER = new ObjectMapper();

  static class Table {
    final String primaryKey;
    final Map<String, String> attributes;
    final TreeMap<Object, Map<String, Object>> rows = new TreeMap<>(KEYS);

    Table(String primaryKey, Map<String, String> attributes) {
      this.primaryKey = primaryKey;
      this.attributes = new TreeMap<>(attributes);
    }
  }

  private final Map<String, Map<String, Object>> apps;
  private final Map<String, TreeMap<String, Table>> tables = new HashMap<>();

  SDSServer(Map<String, Map<String, Object>> apps) {
    this.apps = apps;
  }

  /** Serves on 127.0.0.1:port (0 for a free one) the apps of the data file; one thread answers all. */
  public static HttpServer start(int port, Path dataFile) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/developer/", new SDSServer(MAPPER.readValue(dataFile.toFile(), Map.class)));
    server.start();
    return server;
  }

  /** Args: port, data file (a JSON object of app id to {secretKey, info, users}). */
  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("table service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, Object> answer = new LinkedHashMap<>();
    int status = 200;
    try {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String path = exchange.getRequestURI().getPath();
      answer.put("result", answer(path, exchange.getRequestHeaders(), body, answer));
    } catch (Exception e) { // not JSON, an unknown operation or a malformed request
      status = 400;
      answer.put("error", e.toString());
    }
    byte[] out = MAPPER.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, out.length);
    exchange.getResponseBody().write(out);
    exchange.close();
  }

  private int answer(String path, Headers headers, byte[] body, Map<String, Object> answer) throws Exception {
    Map<String, Object> request = MAPPER.readValue(body, Map.class);
    String appId = headers.getFirst("X-XiaoMi-Appid");
    Map<String, Object> app = apps.get(appId);
    if (app == null) {
      return APP_NOT_EXIST;
    }
    String auth = headers.getFirst("Authorization");
    if (auth != null && !auth.equals("Galaxy4 " + appId + ":"
        + sign((String) app.get("secretKey"), path, appId, headers.getFirst("X-XiaoMi-Date"), body))) {
      return SIGNATURE_INVALID;
    }
    TreeMap<String, Table> mine = tables.computeIfAbsent(appId, k -> new TreeMap<>());
    String op = path.substring(path.lastIndexOf('/') + 1);
    switch (op) {
      case "CreateTable": {
        String name = (String) request.get("tableName");
        Map<String, String> attributes = (Map) request.get("attributes");
        if (mine.containsKey(name)) {
          return TABLE_ALREADY_EXIST;
        }
        if (name == null || attributes == null || !attributes.containsKey(request.get("primaryKey"))) {
          return INVALID_ARGUMENT;
        }
        mine.put(name, new Table((String) request.get("primaryKey"), attributes));
        return SUCCESS;
      }
      case "ShowTables":
        answer.put("tableNames", new ArrayList<>(mine.keySet()));
        return SUCCESS;
      case "Batch": {
        List<Integer> codes = new ArrayList<>();
        for (Map<String, Object> set : (List<Map<String, Object>>) request.getOrDefault("sets", List.of())) {
          codes.add(tableOp("Set", mine, set, answer));
        }
        for (Map<String, Object> delete : (List<Map<String, Object>>) request.getOrDefault("deletes", List.of())) {
          codes.add(tableOp("Delete", mine, delete, answer));
        }
        answer.put("codes", codes);
        return SUCCESS;
      }
      case "GetAppInfo":
        answer.put("appInfo", app.get("info"));
        return SUCCESS;
      case "AlterAppInfo":
        ((Map) app.get("info")).putAll((Map) request.get("appInfo"));
        return SUCCESS;
      case "ScanAppUser": {
        NavigableSet<Object> users = new TreeSet<>(KEYS);
        users.addAll((List) app.get("users"));
        Object start = request.get("startUser");
        List<Object> page = new ArrayList<>();
        answer.put("nextUser", page(start == null ? users : users.tailSet(start, true), limit(request), page));
        answer.put("users", page);
        return SUCCESS;
      }
      default:
        return tableOp(op, mine, request, answer);
    }
  }

  private static int tableOp(String op, Map<String, Table> mine, Map<String, Object> request,
      Map<String, Object> answer) {
    Table table = mine.get(request.get("tableName"));
    if (table == null) {
      return TABLE_NOT_EXIST;
    }
    switch (op) {
      case "DeleteTable":
        mine.remove(request.get("tableName"));
        return SUCCESS;
      case "DescribeTable":
        answer.put("primaryKey", table.primaryKey);
        answer.put("attributes", table.attributes);
        return SUCCESS;
      case "AlterTable":
        table.attributes.putAll((Map) request.get("attributes"));
        return SUCCESS;
      case "Set": {
        Map<String, Object> row = (Map) request.get("row");
        if (row == null || !row.containsKey(table.primaryKey)) {
          return INVALID_ARGUMENT;
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
          if (!fits(table.attributes.get(e.getKey()), e.getValue())) {
            return INVALID_ARGUMENT;
          }
        }
        table.rows.put(row.get(table.primaryKey), row);
        return SUCCESS;
      }
      case "Get":
        answer.put("row", table.rows.get(request.get("key")));
        return SUCCESS;
      case "Delete":
        table.rows.remove(request.get("key"));
        return SUCCESS;
      case "Scan": {
        Object start = request.get("startKey");
        List<Object> keys = new ArrayList<>();
        answer.put("nextKey", page(start == null ? table.rows.keySet() : table.rows.tailMap(start, true).keySet(),
            limit(request), keys));
        List<Object> rows = new ArrayList<>();
        for (Object key : keys) {
          rows.add(table.rows.get(key));
        }
        answer.put("rows", rows);
        return SUCCESS;
      }
      default:
        throw new IllegalArgumentException("unknown operation " + op);
    }
  }

  private static boolean fits(String type, Object value) {
    if (type == null) {
      return false; // no such attribute
    }
    switch (type) {
      case "STRING": return value instanceof String;
      case "INT": return value instanceof Integer || value instanceof Long || value instanceof BigInteger;
      case "DOUBLE": return value instanceof Number;
      case "BOOL": return value instanceof Boolean;
      default: return false;
    }
  }

  private static int limit(Map<String, Object> request) {
    Object limit = request.get("limit");
    return limit == null ? 0 : ((Number) limit).intValue();
  }

  /** Copies into page at most limit items (all where limit is not positive); answers the first left over. */
  private static Object page(Collection<Object> items, int limit, List<Object> page) {
    for (Object item : items) {
      if (limit > 0 && page.size() == limit) {
        return item;
      }
      page.add(item);
    }
    return null;
  }

  static String sign(String secretKey, String path, String appId, String date, byte[] body)
      throws GeneralSecurityException {
    Base64.Encoder base64 = Base64.getEncoder();
    String stringToSign = "Galaxy\n" + path + "\n" + appId + "\n" + date + "\n"
        + base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(body));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return base64.encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
  }
}
