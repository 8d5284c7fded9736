/*
 * Stand-in for the OffersRing delivery API, an ad service that can't be had here. Run from the
 * project folder: java stubs/delivery/DeliveryServer.java PORT (0 picks a free port; the first
 * line printed is "listening on PORT"). It listens on 127.0.0.1 and answers, under any path prefix:
 *   GET  .../offers?category=&limit=  the offers of stubs/delivery/offers.tsv as {"ads": [...]},
 *                                     filtered by category when one is given and cut to the limit;
 *   GET  /images/NAME                 the ad images of stubs/delivery/images;
 *   POST .../impressions              prints the JSON array it receives.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DeliveryServer {
    static final Path DIR = Path.of("stubs", "delivery");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", DeliveryServer::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/images/")) {
                Path image = DIR.resolve("images").resolve(Path.of(path).getFileName().toString());
                boolean found = Files.isRegularFile(image);
                answer(exchange, found ? 200 : 404, "image/png", found ? Files.readAllBytes(image) : new byte[0]);
            } else if (path.endsWith("/offers") && exchange.getRequestMethod().equals("GET")) {
                answer(exchange, 200, "application/json", offers(exchange).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/impressions") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("impressions " + body);
                answer(exchange, 200, "application/json", "{\"received\":true}".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String offers(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String category = query.get("category");
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
        StringBuilder json = new StringBuilder("{\"ads\":[");
        int count = 0;
        for (String line : Files.readAllLines(DIR.resolve("offers.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 7 || count >= limit) continue;
            if (category != null && !category.equalsIgnoreCase(f[1])) continue;
            json.append(count++ == 0 ? "" : ",").append('{')
                    .append(field("id", f[0])).append(',').append(field("category", f[1])).append(',')
                    .append(field("package", f[2])).append(',').append(field("title", f[3])).append(',')
                    .append(field("description", f[4])).append(',').append(field("image_url", images + f[5]))
                    .append(',').append(field("link", f[6])).append('}');
        }
        return json.append("]}").toString();
    }

    static String field(String name, String value) {
        return '"' + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
