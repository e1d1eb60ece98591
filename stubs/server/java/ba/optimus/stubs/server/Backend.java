// Stand-in for the app's backend (test and start-command use only, not part of the app): a small HTTP
// and WebSocket server on 127.0.0.1 that answers the calls the app makes, in the formats its loaders and
// uploaders parse. Everything it serves comes from the data file the caller gives and from what the app
// uploads; uploads get new server ids and show up in later downloads and reports.
package ba.optimus.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The backend stand-in. {@code new Backend(port).start(dataFile)}, then point the app at {@link #url()}.
 * Data file: {"users":[{code, password, user_id, firstname, lastname, account_id, account_name,
 * access_level_id, email_address, [url], user_settings{}, account_settings{}}],
 * "datasets":{"<download endpoint>":{"<Dataset>":[rows in wire form]}},
 * "online":{"<endpoint>":[{"when":{request field: value}, "obj"|"result"|"body": answer}]},
 * "hub_notifications":[{id, notification_event_id, item_id, notification_importance_level,
 * notification_type_id, dt, data}], "images":{"option_id:item_id" | "document_id" | "file path": base64},
 * "next_id": first server id}. The text {SERVER} anywhere in it becomes 127.0.0.1:port; the values
 * "{TODAY}" and "{TODAY}+ms" become today's local midnight (plus ms) in epoch milliseconds.
 */
public class Backend {

    static final ObjectMapper M = new ObjectMapper();
    /** Online calls the app reads as a dataset envelope (result[0].data). */
    private static final Set<String> READ_AS_DATASETS =
            Set.of("reports/get_client_documents", "reports/get_reports_debts", "products/get_custom_assortments");
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final int port;
    private JsonNode data;
    private final ObjectNode store = M.createObjectNode();          // endpoint -> {dataset -> rows}
    private final Map<String, JsonNode> online = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, List<JsonNode>> received = new LinkedHashMap<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private long nextId;

    public Backend(int port) {
        this.port = port;
        QUIET.setLevel(Level.WARNING);
    }

    public Backend start(File dataFile) throws IOException {
        return start(Files.newInputStream(dataFile.toPath()));
    }

    public synchronized Backend start(InputStream dataFile) throws IOException {
        String text;
        try (InputStream in = dataFile) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return json(status(500, "Stand-in server error: " + e, null));
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        data = M.readTree(today(text.replace("{SERVER}", "127.0.0.1:" + server.getPort())));
        data.path("datasets").fields().forEachRemaining(e -> store.set(low(e.getKey()), e.getValue().deepCopy()));
        data.path("online").fields().forEachRemaining(e -> online.put(low(e.getKey()), e.getValue()));
        data.path("images").fields().forEachRemaining(e -> images.put(low(e.getKey()), Base64.getMimeDecoder().decode(e.getValue().asText())));
        nextId = data.path("next_id").asLong(100000);
        return this;
    }

    /** Base URL the app uses as optimus.URL. */
    public String url() { return "http://127.0.0.1:" + server.getPort() + "/api/"; }

    public void shutdown() throws IOException {
        for (WebSocket s : sockets) s.close(1001, null);
        server.shutdown();
    }

    /** Sends a hub command (e.g. {"command_id":"SYNC","data":{"option_id":0,"is_complete":true}}) to every open hub socket. */
    public int push(String json) {
        for (WebSocket s : sockets) s.send(json);
        return sockets.size();
    }

    /** Request bodies received on an endpoint (lower-case path without /api/, or "hub"). */
    public synchronized List<JsonNode> received(String endpoint) {
        return new ArrayList<>(received.getOrDefault(low(endpoint), List.of()));
    }

    /** The rows a download endpoint currently serves for a dataset (data file plus uploads). */
    public synchronized JsonNode dataset(String endpoint, String name) {
        return store.path(low(endpoint)).path(name).deepCopy();
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized MockResponse handle(RecordedRequest r) {
        String target = r.getPath() == null ? "/" : r.getPath();
        int q = target.indexOf('?');
        String query = q < 0 ? "" : target.substring(q + 1);
        String path = low(q < 0 ? target : target.substring(0, q)).replaceAll("^/+", "").replaceFirst("^api/", "");
        if (path.startsWith("hub")) return new MockResponse().withWebSocketUpgrade(new Hub());
        if (path.startsWith("images/")) return image(path.substring(7), query);
        JsonNode req = parse(r.getBody().readUtf8());
        if (!req.isObject()) req = M.createObjectNode();
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(req);
        if (path.equals("user/login")) return json(login(req));
        JsonNode user = user(r.getHeader("Authorization"));
        if (user == null) return json(status(401, "Wrong code or password", null));

        Wire.Download d = Wire.downloads.get(path);
        if (d != null) return json(download(path, d, req));
        if (path.endsWith("_count") && (d = Wire.downloads.get(path.substring(0, path.length() - 6))) != null) {
            ObjectNode count = M.createObjectNode();
            count.put("obj", d.sets.isEmpty() ? 0 : select(path.substring(0, path.length() - 6), d.sets.get(0), req).size());
            return json(count);
        }
        List<Wire.Upload> ups = Wire.uploads.get(path);
        if (ups != null) return json(upload(ups, req, user));
        for (JsonNode e : online.getOrDefault(path, M.createArrayNode())) {
            if (matches(e.path("when"), req)) {
                if (e.has("body")) return json(e.get("body"));
                ObjectNode o = status(e.path("status_code").asInt(200), e.path("message").asText(""), null);
                if (e.has("result")) { o.remove("obj"); o.set("result", e.get("result")); } else o.set("obj", e.get("obj"));
                return json(o);
            }
        }
        JsonNode computed = Reports.answer(this, path, req, user);
        if (computed != null) return json(computed);
        ObjectNode empty = status(200, "", path.contains("/get_") ? M.createArrayNode() : M.createObjectNode());
        if (READ_AS_DATASETS.contains(path)) {
            empty.remove("obj");
            empty.putArray("result").addObject().put("count", 0).put("name", "Result").putArray("data");
        }
        return json(empty);
    }

    private ObjectNode login(JsonNode req) {
        for (JsonNode u : data.path("users")) {
            if (u.path("code").asText().equalsIgnoreCase(req.path("username").asText().trim())
                    && u.path("password").asText().equals(req.path("password").asText())) {
                ObjectNode o = u.deepCopy();
                o.remove("code");
                if (!o.has("url")) o.put("url", url());
                o.put("language", req.path("language").asText(o.path("language").asText("en")));
                return status(200, "", o);
            }
        }
        return status(401, "Wrong code or password", null);
    }

    /** The user whose Base64(account_id:user_id:password) the header holds, or null. */
    private JsonNode user(String header) {
        try {
            String[] p = new String(Base64.getDecoder().decode(header == null ? "" : header.trim()), StandardCharsets.UTF_8).split(":", 3);
            for (JsonNode u : data.path("users"))
                if (p.length == 3 && u.path("account_id").asText().equals(p[0]) && u.path("user_id").asText().equals(p[1])
                        && u.path("password").asText().equals(p[2])) return u;
        } catch (IllegalArgumentException ignored) { }
        return null;
    }

    // ---------------------------------------------------------------- downloads

    private ObjectNode download(String endpoint, Wire.Download d, JsonNode req) {
        ObjectNode env = M.createObjectNode();
        env.put("status", "OK");
        env.put("status_code", 200);
        env.put("message", "");
        ArrayNode result = env.putArray(d.arrayKey);
        for (Wire.Dataset s : d.sets) {
            if (!store.path(endpoint).has(s.name)) continue;
            List<JsonNode> rows = select(endpoint, s, req);
            int from = Math.min(rows.size(), Math.max(0, req.path("offset").asInt(0)));
            int to = req.has("limit") ? Math.min(rows.size(), from + req.path("limit").asInt()) : rows.size();
            ObjectNode set = result.addObject();
            set.put("count", to - from);
            set.put("name", s.name);
            ArrayNode out = set.putArray("data");
            for (JsonNode row : rows.subList(from, to)) out.add(wire(row, Wire.NEEDS_L0.getOrDefault(s.name, 0)));
        }
        return env;
    }

    /** Rows of a dataset whose date is at or after the date the request sends for it. */
    private List<JsonNode> select(String endpoint, Wire.Dataset s, JsonNode req) {
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode row : store.path(endpoint).path(s.name)) {
            if (s.rowKey == null || !req.has(s.requestField) || !row.has(s.rowKey)
                    || row.get(s.rowKey).asLong() >= req.get(s.requestField).asLong()) rows.add(row);
        }
        return rows;
    }

    /** A row as the loaders read it: scalars first (JSON values as strings), then the lN lists. */
    private static ObjectNode wire(JsonNode row, int needL0) {
        ObjectNode out = M.createObjectNode();
        List<Map.Entry<String, JsonNode>> lists = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = row.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            if (f.getKey().matches("l\\d+") && f.getValue().isArray()) lists.add(f);
            else out.set(f.getKey(), f.getValue().isContainerNode() ? TextNode.valueOf(f.getValue().toString()) : f.getValue());
        }
        for (Map.Entry<String, JsonNode> f : lists) {
            ArrayNode a = out.putArray(f.getKey());
            for (JsonNode child : f.getValue()) a.add(wire(child, f.getKey().equals("l0") ? needL0 - 1 : 0));
        }
        if (needL0 > 0 && !out.has("l0")) out.putArray("l0");
        return out;
    }

    // ---------------------------------------------------------------- uploads

    private ObjectNode upload(List<Wire.Upload> ups, JsonNode req, JsonNode user) {
        ObjectNode answer = M.createObjectNode();
        for (Wire.Upload u : ups) {
            JsonNode rows = parseText(req.get(u.bodyKey));
            if (rows == null || rows.isNull()) continue;
            if (!rows.isArray()) rows = M.createArrayNode().add(rows);
            Map<String, String> map = Wire.fields.get(u.target);
            String idKey = map.get(u.idColumn);
            long batchId = 0;
            for (JsonNode row : rows) {
                if (!row.isObject()) continue;
                Map<String, JsonNode> cols = columns(row);
                ObjectNode w = toWire(map, cols);
                long id = w.path(idKey).asLong();
                boolean known = id > 0;
                if (!known) {
                    id = u.answerKey == null ? nextId++ : batchId > 0 ? batchId : (batchId = nextId++);
                    w.put(idKey, id);
                }
                for (String stamp : new String[]{"modification_date", "dou"})
                    if (map.containsKey(stamp)) w.put(map.get(stamp), System.currentTimeMillis());
                if (u.childBodyKey != null) {
                    ArrayNode list = w.putArray(u.childList);
                    JsonNode kids = parseText(req.get(u.childBodyKey));
                    if (kids != null) for (JsonNode kid : kids) list.add(toWire(Wire.fields.get(u.target + "/" + u.childList), columns(kid)));
                }
                ArrayNode list = listFor(u, cols);
                if (list != null) upsert(list, w, idKey, known);
                String image = req.path("image").asText("");
                if (!image.isEmpty()) {
                    byte[] bytes = Base64.getMimeDecoder().decode(image);
                    images.put(Long.toString(id), bytes);
                    images.put(low(user.path("account_id").asText() + "/files/" + text(cols, "item_id") + "/documents/" + text(cols, "file_name")), bytes);
                }
                if (u.answerKey != null) answer.put(u.answerKey, id);
            }
        }
        return status(200, "", answer);
    }

    /** The list an uploaded row goes into: a dataset, or the lN list of the parent row its link column names. */
    private ArrayNode listFor(Wire.Upload u, Map<String, JsonNode> cols) {
        String[] parts = u.target.split("/");
        if (!store.has(u.endpoint)) store.putObject(u.endpoint);
        if (parts.length == 1) return ((ObjectNode) store.get(u.endpoint)).withArray(parts[0]);
        JsonNode top = store.get(u.endpoint).path(parts[0]);
        String parentPath = u.target.substring(0, u.target.lastIndexOf('/'));
        String parentKey = Wire.fields.get(parentPath).get(u.link);
        List<JsonNode> parents = new ArrayList<>();
        top.forEach(parents::add);
        for (int i = 1; i < parts.length - 1; i++) {
            List<JsonNode> next = new ArrayList<>();
            for (JsonNode p : parents) p.path(parts[i]).forEach(next::add);
            parents = next;
        }
        for (JsonNode p : parents)
            if (p.isObject() && p.path(parentKey).asText().equals(text(cols, u.link))) return ((ObjectNode) p).withArray(parts[parts.length - 1]);
        return null;
    }

    private static void upsert(ArrayNode list, ObjectNode row, String idKey, boolean known) {
        if (known) for (JsonNode e : list)
            if (e.isObject() && e.path(idKey).asText().equals(row.get(idKey).asText())) { ((ObjectNode) e).setAll(row); return; }
        list.add(row);
    }

    /** Uploaded row (local column names, or model field names like ItemID) -> wire keys of a dataset. */
    private static ObjectNode toWire(Map<String, String> map, Map<String, JsonNode> cols) {
        ObjectNode w = M.createObjectNode();
        for (Map.Entry<String, String> f : map.entrySet()) {
            JsonNode v = cols.get(norm(f.getKey()));
            if (v != null && !v.isNull())
                w.set(f.getValue(), v.isContainerNode() ? TextNode.valueOf(v.toString()) : v.isBoolean() ? IntNode.valueOf(v.asInt()) : v);
        }
        return w;
    }

    private static Map<String, JsonNode> columns(JsonNode row) {
        Map<String, JsonNode> m = new HashMap<>();
        row.fields().forEachRemaining(f -> m.putIfAbsent(norm(f.getKey()), f.getValue()));
        return m;
    }

    private static String text(Map<String, JsonNode> cols, String column) {
        JsonNode v = cols.get(norm(column));
        return v == null ? "" : v.asText();
    }

    /** item_id, ItemID and itemId all become "itemid"; a leading "_" (as in _id) stays. */
    private static String norm(String key) { return key.isEmpty() ? key : low(key.charAt(0) + key.substring(1).replace("_", "")); }

    // ---------------------------------------------------------------- images, hub, helpers

    private MockResponse image(String rest, String query) {
        List<String> keys = new ArrayList<>();
        if (rest.equals("get")) {
            for (String part : query.split("&")) {
                if (!part.startsWith("param=")) continue;
                JsonNode p = parse(URLDecoder.decode(part.substring(6), StandardCharsets.UTF_8));
                String o = p.path("option_id").asText(), i = p.path("item_id").asText(), id = p.path("id").asText();
                keys.add(o + ":" + i + ":" + id);
                keys.add(o + ":" + i);
                if (p.path("id").asLong() > 0) keys.add(id);
            }
        } else keys.add(low(URLDecoder.decode(rest, StandardCharsets.UTF_8)));
        for (String k : keys) {
            byte[] b = images.get(k);
            if (b != null) {
                boolean png = b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
                return new MockResponse().setHeader("Content-Type", png ? "image/png" : "image/jpeg").setBody(new Buffer().write(b));
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private synchronized void hub(WebSocket ws, String text) {
        JsonNode m = parse(text);
        received.computeIfAbsent("hub", k -> new ArrayList<>()).add(m);
        switch (m.path("command_id").asText()) {
            case "GET_NOTIFICATIONS": {
                long from = m.path("start_date").asLong(0), to = m.path("end_date").asLong(Long.MAX_VALUE);
                for (JsonNode n : data.path("hub_notifications")) {
                    if (n.path("dt").asLong() < from || n.path("dt").asLong() > to) continue;
                    ObjectNode cmd = M.createObjectNode();
                    cmd.put("command_id", "READ_NOTIFICATIONS");
                    cmd.set("data", n);
                    ws.send(cmd.toString());
                }
                break;
            }
            case "MESSAGE":
                for (WebSocket s : sockets) if (s != ws) s.send(text);
                break;
            default:
                break;
        }
    }

    private class Hub extends WebSocketListener {
        @Override public void onOpen(WebSocket ws, Response response) { sockets.add(ws); }
        @Override public void onMessage(WebSocket ws, String text) { hub(ws, text); }
        @Override public void onClosing(WebSocket ws, int code, String reason) { sockets.remove(ws); ws.close(1000, null); }
        @Override public void onClosed(WebSocket ws, int code, String reason) { sockets.remove(ws); }
        @Override public void onFailure(WebSocket ws, Throwable t, Response response) { sockets.remove(ws); }
    }

    /** Rows a download endpoint serves for a dataset (for the reports). */
    JsonNode rows(String endpoint, String name) { return store.path(low(endpoint)).path(name); }

    JsonNode users() { return data.path("users"); }

    static ObjectNode status(int code, String message, JsonNode obj) {
        ObjectNode o = M.createObjectNode();
        o.put("status_code", code);
        o.put("message", message);
        o.set("obj", obj);
        return o;
    }

    private static boolean matches(JsonNode when, JsonNode req) {
        for (Iterator<Map.Entry<String, JsonNode>> it = when.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            if (!req.path(f.getKey()).asText().equals(f.getValue().asText())) return false;
        }
        return true;
    }

    private static JsonNode parseText(JsonNode v) {
        return v != null && v.isTextual() ? parse(v.asText()) : v;
    }

    private static JsonNode parse(String text) {
        try {
            JsonNode n = M.readTree(text);
            return n == null ? M.missingNode() : n;
        } catch (IOException e) {
            return M.missingNode();
        }
    }

    private static MockResponse json(JsonNode body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static String low(String s) { return s.toLowerCase(Locale.ROOT); }

    /** The data file's "{TODAY}" and "{TODAY}+ms" values as today's local midnight (plus ms). */
    private static String today(String text) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        Matcher m = Pattern.compile("\"\\{TODAY\\}(?:\\+(\\d+))?\"").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find())
            m.appendReplacement(out, Long.toString(midnight.getTimeInMillis() + (m.group(1) == null ? 0 : Long.parseLong(m.group(1)))));
        return m.appendTail(out).toString();
    }

    /** Standalone: java ... ba.optimus.stubs.server.Backend <port> <data file>; runs until killed. */
    public static void main(String[] args) throws Exception {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 0)
                .start(new File(args.length > 1 ? args[1] : "stubs/server/sample-data.json"));
        System.out.println(b.url());
        Thread.currentThread().join();
    }
}
