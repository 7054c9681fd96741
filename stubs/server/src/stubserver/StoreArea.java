package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in (not the real site): the store's web site that the app shows, under /store/. Data: data/store/products.json
 * (an array of products: id, the web id the visualizer's cart sends; name; price; skus; ar, whether the 3D catalog
 * has it) and data/store/privacy-policy.html.
 * <ul>
 * <li>/store/ (home): the products, each linking to its page, and a link to the AR products;</li>
 * <li>/store/ar-products: a catalog-host link (https://catalog.retailer.example/product?id=..&amp;sku=..) for each
 * AR product;</li>
 * <li>/store/product/&lt;id&gt;: the product with its add-to-cart button (class add-to-cart inside product-details,
 * data-product-id) and a fresh CSRF token in ACC.config.CSRFToken, kept with the visitor's store_session cookie
 * (set when missing) in data/store/tokens.txt; 404 when unknown;</li>
 * <li>/store/privacy-policy: the policy page;</li>
 * <li>POST /store/cart/add?productId=..&amp;addtocart_&lt;id&gt;.EnteredQuantity=..: 403 unless the header CSRFToken
 * is a token the site gave the session in the Cookie header; for a known product adds the quantity to
 * data/store/cart.json and answers {"success": true, "ProductAddedToCartWindow": html, "cartCount"}; else
 * {"success": false, "message"}.</li>
 * </ul>
 */
final class StoreArea {
  private StoreArea() {}

  static void register(HttpServer http, Path data) {
    Path store = data.resolve("store");
    http.createContext("/store/", ex -> {
      String path = ex.getRequestURI().getPath();
      JsonNode products = StubServer.JSON.readTree(store.resolve("products.json").toFile());
      JsonNode product = path.startsWith("/store/product/") ? find(products, path.substring(15)) : null;
      StringBuilder body = new StringBuilder();
      if (path.equals("/store/")) {
        body.append("<h1>Store</h1><a href=\"/store/ar-products\">View in your room</a><ul>");
        for (JsonNode p : products) {
          body.append("<li><a href=\"/store/product/").append(p.path("id").asText()).append("\">")
              .append(p.path("name").asText()).append("</a></li>");
        }
        body.append("</ul>");
      } else if (path.equals("/store/ar-products")) {
        body.append("<h1>AR products</h1><ul>");
        for (JsonNode p : products) {
          if (!p.path("ar").asBoolean()) continue;
          body.append("<li><a href=\"https://catalog.retailer.example/product?id=").append(p.path("id").asText())
              .append("&sku=").append(p.path("skus").path(0).asText()).append("\">")
              .append(p.path("name").asText()).append("</a></li>");
        }
        body.append("</ul>");
      } else if (path.equals("/store/privacy-policy")) {
        body.append(Files.readString(store.resolve("privacy-policy.html")));
      } else if (path.equals("/store/cart/add") && ex.getRequestMethod().equals("POST")) {
        addToCart(ex, store, products);
        return;
      } else if (product != null) {
        String session = session(ex);
        if (session == null) {
          session = UUID.randomUUID().toString();
          ex.getResponseHeaders().add("Set-Cookie", "store_session=" + session + "; Path=/store");
        }
        String token = UUID.randomUUID().toString();
        synchronized (StoreArea.class) {
          Files.writeString(store.resolve("tokens.txt"), session + " " + token + "\n",
              StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        body.append("<script>var ACC = {config: {CSRFToken: '").append(token).append("'}};</script>")
            .append("<div class=\"product-details\"><h1>").append(product.path("name").asText()).append("</h1><p>$")
            .append(product.path("price").asText()).append("</p><button class=\"add-to-cart\" data-product-id=\"")
            .append(product.path("id").asText()).append("\">Add to cart</button></div>");
      } else {
        StubServer.send(ex, 404, "text/plain", ("no page " + path).getBytes(StandardCharsets.UTF_8));
        return;
      }
      String html = "<!DOCTYPE html><html><head><title>Store</title></head><body>" + body + "</body></html>";
      StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    });
  }

  private static void addToCart(HttpExchange ex, Path store, JsonNode products) throws IOException {
    String given = session(ex) + " " + ex.getRequestHeaders().getFirst("CSRFToken");
    Path tokens = store.resolve("tokens.txt");
    if (!Files.exists(tokens) || !Files.readAllLines(tokens).contains(given)) {
      StubServer.send(ex, 403, "text/plain", "invalid CSRF token".getBytes(StandardCharsets.UTF_8));
      return;
    }
    Map<String, String> query = StubServer.query(ex);
    String id = query.getOrDefault("productId", "");
    JsonNode product = find(products, id);
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("success", product != null);
    if (product == null) {
      answer.put("message", "No product " + id);
    } else {
      int quantity = Integer.parseInt(query.getOrDefault("addtocart_" + id + ".EnteredQuantity", "1"));
      int count = 0;
      synchronized (StoreArea.class) {
        Path cartFile = store.resolve("cart.json");
        ArrayNode cart = (ArrayNode) StubServer.readOrEmptyArray(cartFile);
        cart.addObject().put("productId", id).put("quantity", quantity);
        StubServer.JSON.writeValue(cartFile.toFile(), cart);
        for (JsonNode line : cart) count += line.path("quantity").asInt();
      }
      answer.put("ProductAddedToCartWindow", "<div>" + product.path("name").asText() + " was added to your cart</div>");
      answer.put("cartCount", count);
    }
    StubServer.sendJson(ex, 200, answer);
  }

  /** The store_session cookie the request carries, or null. */
  private static String session(HttpExchange ex) {
    String cookies = ex.getRequestHeaders().getFirst("Cookie");
    for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
      if (cookie.trim().startsWith("store_session=")) return cookie.trim().substring(14);
    }
    return null;
  }

  private static JsonNode find(JsonNode products, String id) {
    for (JsonNode p : products) if (p.path("id").asText().equals(id)) return p;
    return null;
  }
}
