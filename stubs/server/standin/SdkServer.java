// Stand-in for the SDK server (sign-in and billing service, not rebuilt): a plain HTTP server on
// loopback answering init, checklogin, order, gamelog, logout and log in the JSON the SDK reads,
// built from what each request carries. It records every request for the tests and the start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkServer {

    /** Each request's form parameters, with its path under "action". */
    public static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** When set, order answers code 2: pay on the H5 page. */
    public static volatile boolean h5Pay;
    private static final AtomicInteger orders = new AtomicInteger();
    private static String url;

    /** Starts the server once; gives its base URL, ending with "/". */
    public static synchronized String start() throws Exception {
        if (url == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) {
                    try {
                        answer(exchange);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        exchange.close();
                    }
                }
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return url;
    }

    /** The last recorded request to action, or null. */
    public static Map<String, String> last(String action) {
        Map<String, String> found = null;
        for (Map<String, String> request : requests) {
            if (action.equals(request.get("action"))) {
                found = request;
            }
        }
        return found;
    }

    private static void answer(HttpExchange exchange) throws Exception {
        String action = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = form(exchange.getRequestBody());
        params.put("action", action);
        requests.add(params);
        JSONObject body = new JSONObject().put("code", 1);
        JSONObject result = new JSONObject();
        switch (action) {
            case "init":
                if ("0".equals(params.get("game_id"))) {
                    body.put("code", 0);
                    break;
                }
                String did = params.get("device_id");
                if (did == null || did.isEmpty()) {
                    // With no device_id, did is a name-based UUID of android_id, a dash and
                    // game_id, so the same pair always gets the same did. A game_id of "0" is the
                    // only init refused.
                    did = UUID.nameUUIDFromBytes((params.get("android_id") + "-" + params.get("game_id")).getBytes("UTF-8")).toString();
                }
                result.put("did", did);
                exchange.getResponseHeaders().add("Set-Cookie", "sid=" + did);
                break;
            case "checklogin":
                JSONObject data = new JSONObject(params.get("data"));
                // Nothing is verified: any data carrying user_id and token signs in. A user_id or
                // game_id that doesn't parse as an int throws, and the exchange closes unanswered.
                if (!data.has("user_id") || !data.has("token")) {
                    body.put("code", 0);
                    break;
                }
                int now = (int) (System.currentTimeMillis() / 1000);
                result.put("uid", Integer.parseInt(data.getString("user_id")))
                        .put("gid", Integer.parseInt(params.get("game_id")))
                        .put("uname", "mumu_" + data.getString("user_id"))
                        .put("token", UUID.nameUUIDFromBytes(data.getString("token").getBytes("UTF-8")).toString())
                        .put("fcm", 0).put("time", now).put("reg_time", now).put("fail_time", 0);
                break;
            case "order":
                // No payment is taken: code is 1, or 2 while h5Pay is set. order_id counts up once
                // per order across the JVM, e.g. GD12-1 and then GD12-2 for game_id 12.
                body.put("code", h5Pay ? 2 : 1);
                result.put("order_id", "GD" + params.get("game_id") + "-" + orders.incrementAndGet())
                        .put("callback", params.get("callback"));
                break;
            case "gamelog":
            case "logout":
            case "log":
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                return;
        }
        byte[] bytes = body.put("result", result).toString().getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static Map<String, String> form(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
