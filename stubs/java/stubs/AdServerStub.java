/*
 * Answers HTTP on one local port in four ways. POSTed JSON on /srv is answered from the placement
 * file. Paths starting /ctv. return the matching file under stubs. /imp and /clk only count hits,
 * overall and per placement from a p= query, so hits() and lastAdRequest() can be read after the
 * app has run. Any exception in handling becomes a 500 reply carrying the exception text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ad servers that can't be had here: the ad SDK's server (placements and ads,
 * com.calsavex.ads) and the online ad API (getPlacement, onlineapi). One JDK HttpServer on a free
 * port of 127.0.0.1; its placements are in stubs/placements.json and its creatives are the
 * placeholders beside it. It counts the beacon hits (imp, clk) and keeps each placement's last
 * ad request. start() points the system properties that the app reads at it.
 */
public class AdServerStub {
    public static final String SDK_URL_PROPERTY = "com.calsavex.ads.url";
    public static final String ONLINE_URL_PROPERTY = "onlineapi.url";

    private final HttpServer server;
    private final JSONObject placements;
    private final String base;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> lastAdRequests = new ConcurrentHashMap<>();

    private AdServerStub() throws Exception {
        placements = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/placements.json")),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServerStub start() throws Exception {
        AdServerStub stub = new AdServerStub();
        System.setProperty(SDK_URL_PROPERTY, stub.base + "/srv");
        System.setProperty(ONLINE_URL_PROPERTY, stub.base);
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBase() {
        return base;
    }

    /** Beacon hits of a kind ("imp" or "clk"), optionally for one placement: "imp/1001". */
    public int hits(String key) {
        AtomicInteger n = hits.get(key);
        return n == null ? 0 : n.get();
    }

    /** The body of the last getAds request for a placement, or null. */
    public JSONObject lastAdRequest(String placementId) {
        return lastAdRequests.get(placementId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try {
            if (path.equals("/srv")) {
                JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                send(exchange, 200, "application/json", answer(request).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/ctv.")) {
                byte[] body = Files.readAllBytes(Paths.get("stubs" + path));
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "video/mp4", body);
            } else if (path.equals("/imp") || path.equals("/clk")) {
                String kind = path.substring(1);
                hits.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
                if (query != null && query.startsWith("p=")) {
                    hits.computeIfAbsent(kind + "/" + query.substring(2), k -> new AtomicInteger()).incrementAndGet();
                }
                send(exchange, 204, "text/plain", null);
            } else {
                send(exchange, 404, "text/plain", null);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(JSONObject request) throws Exception {
        JSONObject reply = new JSONObject();
        // The online API wraps its request in "data" and names the action there.
        if (request.has("data") && "getPlacement".equals(request.getJSONObject("data").optString("action"))) {
            JSONObject data = request.getJSONObject("data");
            JSONObject placement = find("online", data.optString("placement"));
            if (placement == null) {
                return reply.put("status", "error");
            }
            JSONObject ad = new JSONObject().put("adId", placement.getString("id") + "-1")
                    .put("ad", onlineAd(placement));
            return reply.put("status", "ok").put("data", new JSONObject()
                    .put("name", placement.getString("id")).put("ads", new JSONArray().put(ad)));
        }
        String action = request.optString("action");
        if (action.equals("getPlacements")) {
            JSONArray list = new JSONArray();
            JSONArray sdk = placements.getJSONArray("sdk");
            for (int i = 0; i < sdk.length(); i++) {
                list.put(new JSONObject().put("id", sdk.getJSONObject(i).getString("id"))
                        .put("type", sdk.getJSONObject(i).getString("type")));
            }
            return reply.put("placements", list);
        }
        if (action.equals("getAds")) {
            lastAdRequests.put(request.optString("placement"), request);
            JSONObject placement = find("sdk", request.optString("placement"));
            if (placement == null) {
                return reply.put("error", "unknown placement");
            }
            return reply.put("ads", new JSONArray().put(new JSONObject().put("ad", sdkAd(placement))));
        }
        return reply.put("error", "unknown action");
    }

    private JSONObject find(String kind, String id) throws Exception {
        JSONArray list = placements.getJSONArray(kind);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** {"type", "subtype", "data": {"clk", "imp", "ctv", "w", "h"}}, built from the placement's kind. */
    private JSONObject sdkAd(JSONObject placement) throws Exception {
        String kind = placement.getString("type");
        String type;
        String subtype = "static";
        switch (kind) {
            case "interstitial":
                type = "interstitial";
                break;
            case "rewarded":
                type = "interstitial";
                subtype = "video";
                break;
            case "feedinterstitial":
                type = "feedinterstitial";
                break;
            default:
                type = "infeed";
                subtype = kind;
        }
        String id = placement.getString("id");
        return new JSONObject().put("type", type).put("subtype", subtype).put("data", new JSONObject()
                .put("clk", base + "/clk?p=" + id).put("imp", base + "/imp?p=" + id)
                .put("ctv", base + (subtype.equals("video") ? "/ctv.mp4" : "/ctv.png"))
                .put("w", placement.getInt("w")).put("h", placement.getInt("h")));
    }

    private JSONObject onlineAd(JSONObject placement) throws Exception {
        String id = placement.getString("id");
        JSONObject data;
        if (placement.getString("type").equals("native")) {
            data = new JSONObject().put("appName", placement.getString("appName"))
                    .put("callToAction", placement.getString("callToAction"))
                    .put("rating", placement.getDouble("rating"))
                    .put("pkgName", placement.getString("pkgName"))
                    .put("icon100", base + "/ctv.png").put("icon200", base + "/ctv.png")
                    .put("clickUrl", base + "/clk?p=" + id).put("impressionBeacon", base + "/imp?p=" + id)
                    .put("creativeUrl", base + "/ctv.png")
                    .put("creativeWidth", placement.getInt("w")).put("creativeHeight", placement.getInt("h"));
        } else {
            data = new JSONObject().put("clk", base + "/clk?p=" + id).put("imp", base + "/imp?p=" + id)
                    .put("ctv", base + "/ctv.png").put("w", placement.getInt("w")).put("h", placement.getInt("h"));
        }
        return new JSONObject().put("type", placement.getString("type")).put("subtype", "static").put("data", data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
