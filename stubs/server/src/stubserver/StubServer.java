package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in server (not the real services): one small program for the servers the app talks to.
 * It listens on localhost only, keeps its data as files under a data folder (stubs/server/data) and
 * answers from them and from what it was sent. Each area of endpoints (a class
 * beside this one with a static register(HttpServer, Path)) is named in start().
 */
public final class StubServer {
  public static final int DEFAULT_PORT = 8181;
  public static final ObjectMapper JSON = new ObjectMapper();

  private final HttpServer http;
  public final Path data;

  private StubServer(HttpServer http, Path data) {
    this.http = http;
    this.data = data;
  }

  public static StubServer start(int port, Path data) throws IOException {
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    StubServer server = new StubServer(http, data);
    // each area of endpoints adds its contexts here: Area.register(http, data);
    CloudArea.register(http, data);
    DeviceArea.register(http, data);
    InboxArea.register(http, data);
    GeofenceArea.register(http, data);
    StoreArea.register(http, data);
    http.start();
    return server;
  }

  public void stop() {
    http.stop(0);
  }

  /** Usage: StubServer [port] [data folder]; defaults 8181 and stubs/server/data. */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
    start(port, data);
    System.out.println("stand-in server on http://localhost:" + port + "/ with data in " + data.toAbsolutePath());
  }

  // ---- helpers for the endpoint areas ----

  public static Map<String, String> query(HttpExchange ex) {
    Map<String, String> result = new LinkedHashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw == null) return result;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return result;
  }

  /** The file's JSON, or an empty array when there is no such file. */
  public static JsonNode readOrEmptyArray(Path file) throws IOException {
    return Files.exists(file) ? JSON.readTree(file.toFile()) : JSON.createArrayNode();
  }

  public static byte[] body(HttpExchange ex) throws IOException {
    return ex.getRequestBody().readAllBytes();
  }

  /** The body as a JSON object, or null after answering 400. */
  public static ObjectNode jsonBody(HttpExchange ex) throws IOException {
    JsonNode body;
    try {
      body = JSON.readTree(body(ex));
    } catch (IOException e) {
      body = null;
    }
    if (body instanceof ObjectNode) return (ObjectNode) body;
    send(ex, 400, "text/plain", "a JSON object is expected".getBytes(StandardCharsets.UTF_8));
    return null;
  }

  /** The status that the messaging and store-locations APIs answer with: Success, or Failure with the error. */
  public static Map<String, Object> status(String error) {
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("Status", error == null ? "Success" : "Failure");
    answer.put("ErrorMessage", error);
    return answer;
  }

  public static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
    send(ex, status, "application/json", JSON.writeValueAsBytes(value));
  }
}
