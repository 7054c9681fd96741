package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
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
      Map<String, Object> answer = StubServer.status(null);
      answer.put("Stores", StubServer.readOrEmptyArray(stores));
      StubServer.sendJson(ex, 200, answer);
    });
    http.createContext("/Messaging.svc/getanonmessages", ex -> {
      JsonNode body = StubServer.jsonBody(ex);
      if (body == null) return;
      String id = body.path("StoreId").asText("");
      boolean known = false;
      for (JsonNode store : StubServer.readOrEmptyArray(stores)) known |= !id.isEmpty() && id.equals(store.path("StoreId").asText());
      Map<String, Object> answer = StubServer.status(id.isEmpty() ? "A StoreId is required" : known ? null : "Unknown store " + id);
      JsonNode list = StubServer.readOrEmptyArray(messages).path(id);
      if (known) answer.put("Messages", list.isArray() ? list : StubServer.JSON.createArrayNode());
      StubServer.sendJson(ex, 200, answer);
    });
  }
}
