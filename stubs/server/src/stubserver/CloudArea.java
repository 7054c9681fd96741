/*
 * Serves the cloud endpoints from files under the data folder, through four contexts registered on
 * the given HttpServer. The discovery and register answers pass through fill, which replaces
 * placeholders using the request's Host header. Cdn requests, and cloudfront requests whose policy
 * checks pass, go through serve, which picks the content by the first segment after the folder.
 * Nothing is cached: every request rereads the files it needs and builds catalogs, binaries,
 * meshes and images anew. Binaries and meshes are written with DataOutputStream, big-endian, and
 * strings with writeUTF behind a two-byte length.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.sqlite.SQLiteDataSource;

/**
 * Stand-in for the 3D cloud services (not the real ones), from data/cloud:
 * <ul>
 * <li>GET /cloud/discovery/{prod|dev}/KEY: the entry of keys.json for the API key (404 for others);</li>
 * <li>GET /cloud/cdn/manifest/CLIENT.manifest: manifests/CLIENT.manifest;</li>
 * <li>GET /cloud/cdn/catalogs/{full|ar}/VERSION/NAME: the SQLite catalog built from catalog.sql and the
 * rows of products.json (the ar one only with is_ar_compatible rows), zipped when NAME ends in .zip (then
 * sent as an attachment, its Content-Disposition naming the file);</li>
 * <li>GET /cloud/cdn/binaries/FOLDER/ID.mxtd: the product binary of products.json's "binary" entry;</li>
 * <li>GET /cloud/cdn/PATH: the mesh (.vc, a box of meshes.json's size) or solid PNG (textures.json's
 * colour, streamed: chunked, with no Content-Length) whose variant id is PATH with "/" as "-";</li>
 * <li>GET /cloud/cloudfront/register: a signed policy (cloudfront.json's key pair and secret); every
 * other /cloud/cloudfront/ path answers as /cloud/cdn/ does, when its Policy, Signature and
 * Key-Pair-Id hold;</li>
 * <li>POST /cloud/analytics/v3/events?key=KEY: appends the posted events to events/KEY.jsonl.</li>
 * </ul>
 * In the JSON it serves, {base} is this server's http://HOST/cloud/ and {cdn} the folder asked
 * ("cdn/" or "cloudfront/"). The formats of .mxtd and .vc are those the app's BinaryReader and
 * MeshReader document.
 */
public final class CloudArea {
    private CloudArea() {}

    public static void register(HttpServer http, Path data) {
        Path cloud = data.resolve("cloud");
        http.createContext("/cloud/discovery/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The key is the last path segment, so /cloud/discovery/prod/K and
            // /cloud/discovery/dev/K give the same entry; the environment segment is never
            // checked.
            JsonNode entry = read(cloud, "keys.json").get(path.substring(path.lastIndexOf('/') + 1));
            if (entry == null) StubServer.send(ex, 404, "text/plain", "unknown API key".getBytes(StandardCharsets.UTF_8));
            else StubServer.send(ex, 200, "application/json", fill(entry.toString(), ex, "cdn/"));
        });
        http.createContext("/cloud/cdn/", ex -> serve(ex, cloud, "cdn/"));
        http.createContext("/cloud/cloudfront/", ex -> {
            JsonNode keyPair = read(cloud, "cloudfront.json");
            Map<String, String> query = StubServer.query(ex);
            String policy = query.getOrDefault("Policy", "");
            if (ex.getRequestURI().getPath().endsWith("/register")) {
                // The policy is unpadded base64url JSON that expires one hour on: at epoch second
                // 1000 it holds {"expires":4600}.
                policy = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        ("{\"expires\":" + (System.currentTimeMillis() / 1000 + 3600) + "}").getBytes(StandardCharsets.UTF_8));
                ObjectNode answer = StubServer.JSON.createObjectNode();
                answer.put("rawSignedUrl", "");
                // Domain keeps {base}, which fill turns into this request's host, so the signed
                // URLs point back at this server's cloudfront folder.
                answer.putObject("dataMap").put("Policy", policy).put("Signature", sign(policy, keyPair))
                        .put("Domain", "{base}cloudfront/").put("Key-Pair-Id", keyPair.path("keyPairId").asText());
                StubServer.send(ex, 200, "application/json", fill(answer.toString(), ex, "cloudfront/"));
            } else if (!sign(policy, keyPair).equals(query.get("Signature"))
                    || !keyPair.path("keyPairId").asText().equals(query.get("Key-Pair-Id"))
                    || StubServer.JSON.readTree(Base64.getUrlDecoder().decode(policy)).path("expires").asLong()
                            < System.currentTimeMillis() / 1000) {
                // The checks short-circuit in the order signature, key-pair id, expiry, so the
                // policy is Base64-decoded and parsed only after the signature over it matches; a
                // missing Signature gives 403 at the first check.
                StubServer.send(ex, 403, "text/plain", "bad signature".getBytes(StandardCharsets.UTF_8));
            } else {
                serve(ex, cloud, "cloudfront/");
            }
        });
        http.createContext("/cloud/analytics/v3/events", ex -> {
            String key = StubServer.query(ex).getOrDefault("key", "");
            // The body is parsed before the method and key checks, so malformed JSON throws before
            // any 403 is sent; path() gives a missing node when there is no events field, and that
            // fails isArray.
            JsonNode events = StubServer.JSON.readTree(StubServer.body(ex)).path("events");
            // A key is accepted when keys.json has a top-level field of that name, the same lookup
            // discovery uses.
            if (!"POST".equals(ex.getRequestMethod()) || !read(cloud, "keys.json").has(key) || !events.isArray()) {
                StubServer.send(ex, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder lines = new StringBuilder();
            for (JsonNode event : events) lines.append(event).append('\n');
            Files.createDirectories(cloud.resolve("events"));
            // Anything but letters, digits, _ and - becomes _, so the key a/b.c appends to
            // events/a_b_c.jsonl, one compact JSON line per event.
            Files.writeString(cloud.resolve("events/" + key.replaceAll("[^A-Za-z0-9_-]", "_") + ".jsonl"), lines,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            StubServer.sendJson(ex, 200, Map.of("received", events.size()));
        });
    }

    private static void serve(HttpExchange ex, Path cloud, String cdn) throws IOException {
        String path = ex.getRequestURI().getPath();
        // rest follows the first occurrence of the folder: /cloud/cdn/catalogs/ar/3/c.db.zip gives
        // rest catalogs/ar/3/c.db.zip and name c.db.zip.
        String rest = path.substring(path.indexOf(cdn) + cdn.length());
        String name = rest.substring(rest.lastIndexOf('/') + 1);
        byte[] answer = null;
        boolean streamed = false;
        // Only the last segment names the manifest file, so manifest/x/y.manifest serves
        // manifests/y.manifest.
        if (rest.startsWith("manifest/") && Files.isRegularFile(cloud.resolve("manifests").resolve(name))) {
            answer = fill(Files.readString(cloud.resolve("manifests").resolve(name)), ex, cdn);
        } else if (rest.startsWith("binaries/") && name.endsWith(".mxtd")) {
            // Every product is checked, so when two entries share a product_id, the later one's
            // binary is sent.
            for (JsonNode product : read(cloud, "products.json"))
                if (product.has("binary") && name.equals(product.path("row").path("product_id").asText() + ".mxtd"))
                    answer = binary(product);
        } else if (rest.startsWith("catalogs/")) {
            // The version segment is not read: every version gets the same catalog, freshly built.
            answer = catalog(cloud, rest.startsWith("catalogs/ar/"));
            if (name.endsWith(".zip")) {
                // The entry is named after the file without .zip, so c.db.zip holds a single entry
                // c.db.
                answer = zip(name.substring(0, name.length() - 4), answer);
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
            }
        } else {
            // The variant key keeps the extension: meshes/a/b.vc looks up meshes-a-b.vc, in
            // meshes.json first and then in textures.json, so a mesh wins a key the two share.
            String variant = rest.replace('/', '-');
            JsonNode size = read(cloud, "meshes.json").get(variant);
            JsonNode colour = size == null ? read(cloud, "textures.json").get(variant) : null;
            if (size != null) answer = mesh(size);
            else if (colour != null) {
                answer = png(colour.asText());
                streamed = true;
            }
        }
        // Unknown paths, missing manifests, unmatched binaries and unknown variants all end here
        // with 404.
        if (answer == null) StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else if (!streamed) StubServer.send(ex, 200, "application/octet-stream", answer);
        else {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length;
            // closing the stream ends the response.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        }
    }

    /**
     * Parsed on every call; a missing or malformed file throws, since Jackson's errors are
     * IOExceptions.
     */
    private static JsonNode read(Path cloud, String file) throws IOException {
        return StubServer.JSON.readTree(cloud.resolve(file).toFile());
    }

    private static byte[] fill(String json, HttpExchange ex, String cdn) {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/cloud/";
        return json.replace("{base}", base).replace("{cdn}", cdn).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The signature is the lowercase hex SHA-256 of the policy text followed by cloudfront.json's
     * secret; the query's Signature must match it exactly, case included.
     */
    private static String sign(String policy, JsonNode keyPair) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((policy + keyPair.path("secret").asText()).getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** The catalog: catalog.sql's table, one row per products.json "row" (values bound as parameters). */
    private static byte[] catalog(Path cloud, boolean arOnly) throws IOException {
        // SQLite needs a file, so the database is built in a temporary file, read back whole, then
        // deleted.
        Path file = Files.createTempFile("catalog", ".db");
        SQLiteDataSource source = new SQLiteDataSource();
        source.setUrl("jdbc:sqlite:" + file);
        try (Connection db = source.getConnection()) {
            db.createStatement().executeUpdate(Files.readString(cloud.resolve("catalog.sql")));
            for (JsonNode product : read(cloud, "products.json")) {
                JsonNode row = product.path("row");
                // asInt gives 0 for a missing is_ar_compatible, so rows without that field are
                // left out of the ar catalog.
                if (arOnly && row.path("is_ar_compatible").asInt() == 0) continue;
                List<String> columns = new ArrayList<>();
                row.fieldNames().forEachRemaining(columns::add);
                try (PreparedStatement insert = db.prepareStatement("INSERT INTO product (" + String.join(",", columns)
                        + ") VALUES (" + "?,".repeat(columns.size() - 1) + "?)")) {
                    for (int i = 0; i < columns.size(); i++) {
                        JsonNode value = row.get(columns.get(i));
                        // Numbers keep their Java number type; every other value, booleans and
                        // objects included, is bound as its text, which for an object is empty.
                        insert.setObject(i + 1, value.isNumber() ? value.numberValue() : value.asText());
                    }
                    insert.executeUpdate();
                }
            }
        } catch (java.sql.SQLException e) {
            throw new IOException(e);
        }
        byte[] bytes = Files.readAllBytes(file);
        Files.delete(file);
        return bytes;
    }

    private static byte[] zip(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
        // Taken after the try block, because the archive's central directory is written only when
        // the ZipOutputStream closes.
        return bytes.toByteArray();
    }

    /** A product binary (.mxtd) from a products.json entry; absent values are empty, tiling 1,1,0,0,1,1,0,0. */
    private static byte[] binary(JsonNode product) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        JsonNode binary = product.path("binary"), mesh = binary.path("mesh");
        // Written in this order: the MXTD tag, the product id, 6 bound floats, vcn, the mesh
        // asset, a material flag and the optional material, then the counted slots, steps and
        // assemblies.
        out.writeBytes("MXTD");
        out.writeUTF(product.path("row").path("product_id").asText());
        floats(out, binary.path("bounds"), 6);
        out.writeUTF(binary.path("vcn").asText());
        asset(out, mesh);
        out.writeBoolean(mesh.has("material"));
        if (mesh.has("material")) material(out, mesh.path("material"));
        // size() of a missing node is 0, so an absent list writes a zero count and no entries.
        out.writeInt(binary.path("slots").size());
        for (JsonNode slot : binary.path("slots")) {
            out.writeInt(slot.path("id").asInt());
            // writeByte and writeShort keep the low 8 and 16 bits, so a materialIndex of 300 is
            // written as 44.
            out.writeByte(slot.path("materialIndex").asInt());
            out.writeByte(slot.path("meshIndex").asInt());
            out.writeShort(slot.path("pluginId").asInt());
            out.writeUTF(slot.path("groupId").asText());
            out.writeUTF(slot.path("macName").asText());
            tiling(out, slot);
            material(out, slot.path("material"));
        }
        out.writeInt(binary.path("steps").size());
        for (JsonNode step : binary.path("steps")) {
            out.writeInt(step.path("id").asInt());
            out.writeUTF(step.path("stepType").asText());
            // asText("null") gives the text null when defaultVcn is absent or JSON null.
            out.writeUTF(step.path("defaultVcn").asText("null"));
            out.writeBoolean(step.path("materialSwap").asBoolean());
            out.writeBoolean(step.path("visible").asBoolean(true));
            out.writeInt(step.path("mountPoints").size());
            for (JsonNode point : step.path("mountPoints")) floats(out, point, 6);
            strings(out, step.path("macs"));
        }
        out.writeInt(binary.path("assemblies").size());
        for (JsonNode assembly : binary.path("assemblies")) {
            out.writeInt(assembly.path("stepId").asInt());
            out.writeUTF(assembly.path("selectedProductId").asText());
        }
        return bytes.toByteArray();
    }

    private static void asset(DataOutputStream out, JsonNode asset) throws IOException {
        out.writeUTF(asset.path("vcn").asText());
        strings(out, asset.path("variants"));
    }

    private static void material(DataOutputStream out, JsonNode material) throws IOException {
        asset(out, material);
        tiling(out, material);
        out.writeInt(material.path("properties").size());
        // Casting a lambda to Iterable lets for-each walk the fields() iterator; properties go out
        // in JSON order, values as text.
        for (Map.Entry<String, JsonNode> property : (Iterable<Map.Entry<String, JsonNode>>) () -> material.path("properties").fields()) {
            out.writeUTF(property.getKey());
            out.writeUTF(property.getValue().asText());
        }
        out.writeInt(material.path("textures").size());
        for (JsonNode texture : material.path("textures")) asset(out, texture);
    }

    private static void tiling(DataOutputStream out, JsonNode owner) throws IOException {
        JsonNode tiling = owner.path("tiling");
        // Missing entries default by index: i % 4 < 2 gives 1 at 0, 1, 4, 5 and 0 at 2, 3, 6, 7,
        // so a tiling of [2, 2] writes 2, 2, 0, 0, 1, 1, 0, 0.
        for (int i = 0; i < 8; i++) out.writeFloat(tiling.has(i) ? tiling.get(i).floatValue() : i % 4 < 2 ? 1 : 0);
    }

    private static void floats(DataOutputStream out, JsonNode values, int count) throws IOException {
        for (int i = 0; i < count; i++) out.writeFloat(values.path(i).floatValue());
    }

    private static void strings(DataOutputStream out, JsonNode values) throws IOException {
        out.writeInt(values.size());
        for (JsonNode value : values) out.writeUTF(value.asText());
    }

    /** A mesh file (.vc): one sub-mesh, a box of the given [x, y, z] size standing on y = 0, one uv set. */
    private static byte[] mesh(JsonNode size) throws IOException {
        // Missing size values become 0, giving a flat box along that axis.
        float[] s = {size.path(0).floatValue(), size.path(1).floatValue(), size.path(2).floatValue()};
        List<Float> vertices = new ArrayList<>(), normals = new ArrayList<>(), tangents = new ArrayList<>(), uvs = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        // There are two faces per axis, at minus and plus half its size: 6 faces of 4 vertices, so
        // 24 vertices and 36 indices.
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                // u and v are the other two axes in cyclic order, e.g. axis 0 gives u = 1 and v =
                // 2; first is this face's first vertex index.
                int u = (axis + 1) % 3, v = (axis + 2) % 3, first = vertices.size() / 3;
                for (int[] c : corners) {
                    float[] p = new float[3], n = new float[3], t = new float[3];
                    p[axis] = sign * s[axis] / 2;
                    p[u] = c[0] * s[u] / 2;
                    p[v] = c[1] * s[v] / 2;
                    n[axis] = sign;
                    t[u] = 1;
                    for (int i = 0; i < 3; i++) {
                        // Shifting y by half the height stands the box on y = 0: a height of 2
                        // spans y from 0 to 2.
                        vertices.add(i == 1 ? p[i] + s[1] / 2 : p[i]);
                        normals.add(n[i]);
                        tangents.add(t[i]);
                    }
                    tangents.add(1f);
                    // Corner coordinates -1 and 1 map to uv 0 and 1.
                    uvs.add((c[0] + 1) / 2f);
                    uvs.add((c[1] + 1) / 2f);
                }
                // The negative face reverses its triangles, so both faces of an axis wind
                // counter-clockwise seen from outside.
                int[] order = sign > 0 ? new int[] {0, 1, 2, 0, 2, 3} : new int[] {0, 2, 1, 0, 3, 2};
                for (int i : order) indices.add(first + i);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MXVC");
        out.writeInt(1);
        out.writeInt(1);
        // Each list goes out as its float count, then the floats: 72 for the vertices, 72 for the
        // normals and 96 for the tangents of the box.
        for (List<Float> list : List.of(vertices, normals, tangents)) {
            out.writeInt(list.size());
            for (float f : list) out.writeFloat(f);
        }
        out.writeInt(1);
        out.writeInt(uvs.size());
        for (float f : uvs) out.writeFloat(f);
        out.writeInt(1);
        out.writeInt(indices.size());
        for (int i : indices) out.writeShort(i);
        out.writeInt(1);
        out.writeShort(0);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /** A 64x64 PNG of one colour (hex RRGGBB). */
    private static byte[] png(String hex) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The colour is parsed as hex, e.g. 336699, once for each of the 4096 pixels; a leading #
        // makes parseInt throw NumberFormatException.
        for (int i = 0; i < 64 * 64; i++) image.setRGB(i % 64, i / 64, Integer.parseInt(hex, 16));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
