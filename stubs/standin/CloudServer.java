// Stand-in for the vendor's cloud HTTP API: an in-memory record store served on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudServer {
    private final Map<String, Map<String, JSONObject>> store = new HashMap<>();
    private final Map<String, Integer> firmware = new HashMap<>();
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private HttpServer server;

    /** Starts on a free port; returns the API base (root + "/api"). */
    public synchronized String start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return getRootUrl() + "/api";
    }

    /** Server root, the base to give IoTHttpRequest.setHostRedirect for the firmware host. */
    public synchronized String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized JSONObject put(String collection, JSONObject record) {
        if (!record.has("uuid")) {
            record.put("uuid", UUID.randomUUID().toString());
        }
        if (collection.equals("device") && record.optInt("eid") == 0) {
            record.put("eid", 1 + table(collection).values().stream().mapToInt(r -> r.optInt("eid")).max().orElse(0));
        }
        table(collection).put(record.getString("uuid"), record);
        return record;
    }

    public synchronized JSONObject get(String collection, String uuid) {
        return table(collection).get(uuid);
    }

    public synchronized Collection<JSONObject> all(String collection) {
        return new ArrayList<>(table(collection).values());
    }

    /** The next request whose path (under /api/, or the full path) starts with prefix answers status. */
    public synchronized void failNext(String pathPrefix, int status) {
        failures.put(pathPrefix, status);
    }

    public synchronized void setLatestFirmware(String productId, int version) {
        firmware.put(productId, version);
    }

    private Map<String, JSONObject> table(String collection) {
        return store.computeIfAbsent(collection, k -> new LinkedHashMap<>());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String rel = path.startsWith("/api/") ? path.substring(5) : path;
        int status = 200;
        Object out;
        synchronized (this) {
            Integer fail = null;
            for (Iterator<Map.Entry<String, Integer>> it = failures.entrySet().iterator(); it.hasNext() && fail == null; ) {
                Map.Entry<String, Integer> e = it.next();
                if (rel.startsWith(e.getKey()) || path.startsWith(e.getKey())) {
                    fail = e.getValue();
                    it.remove();
                }
            }
            try {
                out = fail != null ? null : route(rel.split("/"), body);
            } catch (RuntimeException e) {
                out = null;
                fail = 400;
            }
            if (fail != null) {
                status = fail;
                out = new JSONObject().put("error", "failed");
            } else if (out == null) {
                status = 404;
                out = new JSONObject().put("error", "not found");
            }
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(String[] p, String body) {
        if (p.length < 2) {
            return null;
        }
        String col = p[0];
        String op = p[1];
        if (col.equals("cloudconfig") && op.equals("getVerLatestName")) {
            String pid = new JSONObject(body).optString("productId", null);
            Integer v = firmware.get(pid);
            return v == null ? null : new JSONObject().put("productId", pid).put("version", v);
        }
        if (!List.of("device", "group", "groupmember", "irremote", "smart", "ircfm", "sensorcfm").contains(col)) {
            return null;
        }
        Map<String, JSONObject> t = table(col);
        switch (op) {
            case "get":
                return p.length > 2 ? t.get(p[2]) : new JSONArray(t.values());
            case "add":
            case "addir":
                if (body.startsWith("[")) {
                    JSONArray arr = new JSONArray(body);
                    JSONArray res = new JSONArray();
                    for (int i = 0; i < arr.length(); i++) {
                        res.put(put(col, arr.getJSONObject(i)));
                    }
                    return res;
                }
                return put(col, new JSONObject(body));
            case "delete": {
                String uuid = new JSONObject(body).getString("uuid");
                return t.remove(uuid) == null ? null : new JSONObject().put("uuid", uuid);
            }
            case "update":
                return col.equals("groupmember") ? updateMember(new JSONObject(body)) : merge(t, new JSONObject(body));
            case "removeelement":
            case "updateelement":
                return element(t, new JSONObject(body), op.equals("removeelement"));
            case "getdefault":
                return col.equals("irremote") && p.length > 4 ? irDefault(t, p[2], p[3], p[4]) : null;
            default:
                return null;
        }
    }

    private static JSONObject merge(Map<String, JSONObject> t, JSONObject upd) {
        JSONObject rec = t.get(upd.optString("uuid", null));
        if (rec != null) {
            for (String k : upd.keySet()) {
                rec.put(k, upd.get(k));
            }
        }
        return rec;
    }

    private JSONObject updateMember(JSONObject m) {
        Map<String, JSONObject> t = table("groupmember");
        if (!t.containsKey(m.optString("uuid", ""))) {
            for (JSONObject r : t.values()) {
                if (r.optString("groupId").equals(m.optString("groupId")) && r.optString("deviceId").equals(m.optString("deviceId"))) {
                    m.put("uuid", r.getString("uuid"));
                    break;
                }
            }
        }
        JSONObject rec = merge(t, m);
        return rec != null ? rec : put("groupmember", m);
    }

    private static JSONObject element(Map<String, JSONObject> t, JSONObject req, boolean remove) {
        JSONObject dev = t.get(req.getString("uuid"));
        if (dev == null) {
            return null;
        }
        int elm = req.getInt("element");
        String key = String.valueOf(elm);
        JSONObject infos = dev.optJSONObject("elementInfos");
        if (infos == null) {
            infos = new JSONObject();
            dev.put("elementInfos", infos);
        }
        if (remove) {
            infos.remove(key);
            JSONArray ids = dev.optJSONArray("elementIds");
            if (ids != null) {
                JSONArray kept = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    if (ids.optInt(i) != elm) {
                        kept.put(ids.get(i));
                    }
                }
                dev.put("elementIds", kept);
            }
            return dev;
        }
        Object info = req.opt("elementInfo");
        JSONObject old = infos.optJSONObject(key);
        if (old != null && info instanceof JSONObject) {
            for (String k : ((JSONObject) info).keySet()) {
                old.put(k, ((JSONObject) info).get(k));
            }
        } else {
            infos.put(key, info);
        }
        return dev;
    }

    private static JSONObject irDefault(Map<String, JSONObject> t, String type, String brand, String index) {
        for (JSONObject r : t.values()) {
            if (String.valueOf(r.opt("type")).equals(type) && String.valueOf(r.opt("brand")).equals(brand)
                    && String.valueOf(r.opt("index")).equals(index)) {
                return new JSONObject().put(index, r);
            }
        }
        return null;
    }
}
