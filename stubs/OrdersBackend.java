// Stand-in for the orders backend (a server that can't be had here), not the real service.
// Start it with `java stubs/OrdersBackend.java PORT DIR BRIDGE_KEY`; it listens on 127.0.0.1:PORT.
// GET /webhooks/print/orders?tenant_id=N&bridge_key=K (another key: 401) and
// GET /backoffice/orders?tenant_id=N answer {"ok":true,"orders":[...]}, the orders being the JSON
// array in DIR/tenant-N.json, read afresh on each request (no file: no orders). Edit the file to add one.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class OrdersBackend {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args[1]).toAbsolutePath();
        String bridgeKey = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/webhooks/print/orders", exchange -> {
            Map<String, String> query = query(exchange);
            if (!bridgeKey.equals(query.get("bridge_key"))) {
                send(exchange, 401, "{\"ok\":false,\"error\":\"invalid bridge_key\"}");
            } else {
                orders(exchange, dir, query);
            }
        });
        server.createContext("/backoffice/orders", exchange -> orders(exchange, dir, query(exchange)));
        server.start();
        System.out.println("OrdersBackend on http://127.0.0.1:" + port + ", orders from " + dir);
    }

    private static void orders(HttpExchange exchange, Path dir, Map<String, String> query) throws IOException {
        String tenant = query.getOrDefault("tenant_id", "");
        if (!tenant.matches("\\d+")) {
            send(exchange, 400, "{\"ok\":false,\"error\":\"tenant_id\"}");
            return;
        }
        Path file = dir.resolve("tenant-" + tenant + ".json");
        String orders = Files.exists(file) ? Files.readString(file).trim() : "[]";
        System.out.println(exchange.getRequestURI().getPath() + " tenant " + tenant);
        send(exchange, 200, "{\"ok\":true,\"orders\":" + orders + "}");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
