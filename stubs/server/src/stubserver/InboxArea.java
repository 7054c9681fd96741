package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Stand-in (not the real service): the messaging API's inbox endpoint that the app's InboxManager calls.
 * <ul>
 * <li>POST /Messaging.svc/getDeviceInboxMessages {DeviceId}: answers {"Status", "ErrorMessage", "Messages"} with the
 * messages stored for that device in data/inbox/&lt;DeviceId&gt;.json (a JSON array of messages: BatchId, Subject,
 * Body, Action, CallToAction, MessageData, CreatedDate and ExpirationDate in seconds); none when there is no file.</li>
 * </ul>
 * Failure for a DeviceId that is missing or not letters, digits and dashes; 400 for a body that is no JSON object.
 */
final class InboxArea {
  private InboxArea() {}

  static void register(HttpServer http, Path data) {
    Path inbox = data.resolve("inbox");
    http.createContext("/Messaging.svc/getDeviceInboxMessages", ex -> messages(ex, inbox));
  }

  private static void messages(HttpExchange ex, Path inbox) throws IOException {
    JsonNode body = StubServer.jsonBody(ex);
    if (body == null) return;
    String id = body.path("DeviceId").asText("");
    boolean valid = id.matches("[A-Za-z0-9-]+");
    Map<String, Object> answer = StubServer.status(valid ? null : "A DeviceId is required");
    if (valid) {
      answer.put("Messages", StubServer.readOrEmptyArray(inbox.resolve(id + ".json")));
    }
    StubServer.sendJson(ex, 200, answer);
  }
}
