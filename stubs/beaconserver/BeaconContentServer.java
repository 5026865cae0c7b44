// Stand-in for the beacon-content server (an outside server that can't be had here): a small
// working replacement on the JDK's HTTP server, bound to 127.0.0.1, answering from
// beacon-server.json beside it and keeping what the SDK sends it.
package beaconserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconContentServer {

    private final HttpServer server;
    private final JsonObject data;

    /** Beacon detections posted to beacon_detect_log, each entry's args. */
    public final List<JsonObject> detectLogs = new CopyOnWriteArrayList<>();
    /** Battery levels posted to beacon_update_power, by "major-minor". */
    public final Map<String, String> batteryLevels = new ConcurrentHashMap<>();
    /** Push message queries, each query's args. */
    public final List<JsonObject> pushQueries = new CopyOnWriteArrayList<>();

    private BeaconContentServer(int port) throws IOException {
        try (InputStream in = BeaconContentServer.class.getResourceAsStream("beacon-server.json")) {
            data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/rest/beacons/get_beacons_withkey", exchange -> answer(exchange, 200, beaconList(args(exchange))));
        server.createContext("/api/rest/beacons/beacon_detect_log", exchange -> {
            detectLogs.add(args(exchange));
            answer(exchange, 200, "1");
        });
        server.createContext("/api/rest/notifications/push_message_by_id", exchange -> answer(exchange, 200, pushMessage(args(exchange))));
        server.createContext("/wifi/beacon_update_power", exchange -> {
            Map<String, String> query = query(exchange);
            if (query.get("major") == null || query.get("minor") == null || query.get("battery") == null) {
                answer(exchange, 400, "major, minor and battery are required");
                return;
            }
            batteryLevels.put(query.get("major") + "-" + query.get("minor"), query.get("battery"));
            answer(exchange, 200, "1");
        });
        server.start();
    }

    /** Starts the server on the given port of 127.0.0.1, 0 for a free one. */
    public static BeaconContentServer start(int port) throws IOException {
        return new BeaconContentServer(port);
    }

    /** The "host:port" that the SDK takes as its server. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String beaconList(JsonObject args) {
        JsonObject answer = new JsonObject();
        JsonObject app = data.getAsJsonObject("apps").getAsJsonObject(string(args, "key"));
        if (app == null) {
            answer.addProperty("result", "0");
            answer.addProperty("error_msg", "unknown app key");
            return answer.toString();
        }
        JsonObject content = new JsonObject();
        content.add("listBeacons", app.getAsJsonArray("beacons"));
        answer.addProperty("result", "1");
        answer.addProperty("error_msg", "");
        answer.add("result_content", content);
        return answer.toString();
    }

    private String pushMessage(JsonObject args) {
        pushQueries.add(args);
        JsonObject app = data.getAsJsonObject("apps").getAsJsonObject(string(args, "key"));
        String beaconId = string(args, "beacon_id");
        if (app != null && hasBeacon(app.getAsJsonArray("beacons"), beaconId)
                && data.getAsJsonObject("push_messages").has(beaconId)) {
            return data.getAsJsonObject("push_messages").get(beaconId).toString();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "0");
        answer.addProperty("error_msg", app == null ? "unknown app key" : "no push message for this beacon");
        return answer.toString();
    }

    private static boolean hasBeacon(JsonArray beacons, String beaconId) {
        for (int i = 0; i < beacons.size(); i++) {
            if (beacons.get(i).getAsJsonObject().get("beaconID").getAsString().equals(beaconId)) {
                return true;
            }
        }
        return false;
    }

    private static String string(JsonObject args, String name) {
        return args.has(name) && !args.get(name).isJsonNull() ? args.get(name).getAsString() : "";
    }

    private static JsonObject args(HttpExchange exchange) throws IOException {
        JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        return body != null && body.has("args") ? body.getAsJsonObject("args") : new JsonObject();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
