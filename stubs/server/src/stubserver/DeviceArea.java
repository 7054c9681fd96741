package stubserver;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;

/**
 * Stand-in (not the real service): the messaging API's device endpoints that the app's AppServices calls.
 * Each device is stored as data/device/&lt;DeviceId&gt;.json.
 * <ul>
 * <li>POST /Messaging.svc/registerDevice {DeviceId, ...}: stores the device, its fields over the stored ones;</li>
 * <li>POST /Messaging.svc/registerToken {DeviceId, PushToken}: stores the token of a registered device;</li>
 * <li>POST /Messaging.svc/registerMessageEvent {DeviceId, Event}: adds the event to a registered device's Events.</li>
 * </ul>
 * Each answers {"Status": "Success" or "Failure", "ErrorMessage"}: Failure for a DeviceId that is missing or not
 * letters, digits and dashes, or (but for registerDevice) not registered; 400 for a body that is no JSON object.
 */
final class DeviceArea {
  private DeviceArea() {}

  static void register(HttpServer http, Path data) {
    Path devices = data.resolve("device");
    http.createContext("/Messaging.svc/registerDevice",
        ex -> handle(ex, devices, true, (device, body) -> device.setAll(body)));
    http.createContext("/Messaging.svc/registerToken",
        ex -> handle(ex, devices, false, (device, body) -> device.set("PushToken", body.get("PushToken"))));
    http.createContext("/Messaging.svc/registerMessageEvent",
        ex -> handle(ex, devices, false, (device, body) -> device.withArray("Events").add(body.get("Event"))));
  }

  private static void handle(HttpExchange ex, Path devices, boolean create, BiConsumer<ObjectNode, ObjectNode> change)
      throws IOException {
    ObjectNode body = StubServer.jsonBody(ex);
    if (body == null) return;
    String id = body.path("DeviceId").asText("");
    Path file = devices.resolve(id + ".json");
    String error = null;
    synchronized (DeviceArea.class) {
      if (!id.matches("[A-Za-z0-9-]+")) {
        error = "A DeviceId is required";
      } else if (!create && !Files.exists(file)) {
        error = "Unknown device " + id;
      } else {
        ObjectNode device = Files.exists(file)
            ? (ObjectNode) StubServer.JSON.readTree(file.toFile()) : StubServer.JSON.createObjectNode();
        change.accept(device, body);
        Files.createDirectories(devices);
        StubServer.JSON.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), device);
      }
    }
    StubServer.sendJson(ex, 200, StubServer.status(error));
  }
}
