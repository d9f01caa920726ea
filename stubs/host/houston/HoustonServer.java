// Stand-in for the Houston push service (the game maker's server, a host of this project): a small
// in-process HTTP server on 127.0.0.1 that follows the protocol set in HoustonManagerV2. It keeps in
// memory, per productId and deviceUid, what register sent and the user data.
package houston;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HoustonServer {
    private final HttpServer server;
    private final Map<String, JSONObject> registrations = new HashMap<>();
    private final Map<String, JSONObject> userData = new HashMap<>();

    /** Starts a server on a free port of 127.0.0.1. */
    public HoustonServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to set as houston.url.prod or houston.url.staging. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String action = exchange.getRequestURI().getPath().substring(1);
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String device = request.getInt("productId") + "/" + request.getString("deviceUid");
            JSONObject data = userData.get(device);
            if (action.equals("register")) {
                if (request.getString("token").isEmpty()) throw new IllegalArgumentException("no token");
                registrations.put(device, request);
                userData.putIfAbsent(device, new JSONObject());
                answer = "{}";
            } else if (!registrations.containsKey(device)) {
                status = 404;
                answer = "{\"error\":\"device not registered\"}";
            } else if (action.equals("userdata/get")) {
                answer = data.toString();
            } else if (action.equals("userdata/set")) {
                JSONObject given = request.getJSONObject("data");
                for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, given.get(key));
                }
                answer = data.toString();
            } else if (action.equals("userdata/reset")) {
                userData.put(device, request.getJSONObject("data"));
                answer = userData.get(device).toString();
            } else if (action.equals("segments")) {
                // One segment for the language and one for each account type that the device registered.
                JSONObject registration = registrations.get(device);
                JSONArray segments = new JSONArray().put("language:" + registration.getString("language"));
                JSONObject accounts = registration.optJSONObject("accounts");
                for (Iterator<String> types = accounts != null ? accounts.keys() : new JSONObject().keys(); types.hasNext(); ) {
                    segments.put("account:" + types.next());
                }
                answer = segments.toString();
            } else {
                status = 400;
                answer = "{\"error\":\"unknown request\"}";
            }
        } catch (Exception e) {
            status = 400;
            answer = JSONObject.quote(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
