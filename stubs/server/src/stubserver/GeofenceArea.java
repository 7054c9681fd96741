package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (not the real services): the store-locations API and the messaging API's anonymous messages, that the
 * app's geofence notices use. Data: data/geofence/stores.json (an array of stores: StoreId, Latitude, Longitude,
 * Radius in metres, IsOpen) and data/geofence/messages.json (StoreId to an array of messages: Title, Lines, Action,
 * MessageId, Format).
 * <ul>
 * <li>/StoreLocations.svc/getAll: every store, as {"Status", "ErrorMessage", "Stores"};</li>
 * <li>POST /Messaging.svc/getanonmessages {StoreId}: that store's messages (none when it has none), as
 * {"Status", "ErrorMessage", "Messages"}; Failure for a StoreId that is missing or not a store.</li>
 * </ul>
 * A body that is no JSON object gets 400.
 */
final class GeofenceArea {
  private GeofenceArea() {}

  static void register(HttpServer http, Path data) {
    Path stores = data.resolve("geofence/stores.json");
    Path messages = data.resolve("geofence/messages.json");
    http.createContext("/StoreLocations.svc/getAll", ex -> {
      Map<String, Object> answer = answer(null);
      answer.put("Stores", read(stores));
      StubServer.sendJson(ex, 200, answer);
    });
    http.createContext("/Messaging.svc/getanonmessages", ex -> {
      JsonNode body = jsonBody(ex);
      if (body == null) return;
      String id = body.path("StoreId").asText("");
      boolean known = false;
      for (JsonNode store : read(stores)) known |= !id.isEmpty() && id.equals(store.path("StoreId").asText());
      Map<String, Object> answer = answer(id.isEmpty() ? "A StoreId is required" : known ? null : "Unknown store " + id);
      JsonNode list = read(messages).path(id);
      if (known) answer.put("Messages", list.isArray() ? list : StubServer.JSON.createArrayNode());
      StubServer.sendJson(ex, 200, answer);
    });
  }

  private static Map<String, Object> answer(String error) {
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("Status", error == null ? "Success" : "Failure");
    answer.put("ErrorMessage", error);
    return answer;
  }

  /** The file's JSON, or an empty array when there is no such file. */
  private static JsonNode read(Path file) throws IOException {
    return Files.exists(file) ? StubServer.JSON.readTree(file.toFile()) : StubServer.JSON.createArrayNode();
  }

  /** The body as a JSON object, or null after answering 400. */
  private static JsonNode jsonBody(HttpExchange ex) throws IOException {
    JsonNode body;
    try {
      body = StubServer.JSON.readTree(StubServer.body(ex));
    } catch (IOException e) {
      body = null;
    }
    if (body != null && body.isObject()) return body;
    StubServer.send(ex, 400, "text/plain", "a JSON object is expected".getBytes(StandardCharsets.UTF_8));
    return null;
  }
}
