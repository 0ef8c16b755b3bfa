// Stand-in for the app's stats server (that server can't be had here). Start it before the app:
//   java stubs/StatsServer.java [port] [ad config file]
// Port 3000 by default. POST /webdownload/ad/list answers {"result":1,"data":{"ad_data":...}},
// built from the config file's "KEY value" lines as KEY=value joined by &; the other reports
// answer {"result":1}. Every report is printed with its path and decoded parameters.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StatsServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        List<String> pairs = new ArrayList<>();
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length == 2) pairs.add(parts[0] + "=" + parts[1].trim());
            }
        }
        String adData = String.join("&", pairs).replace("\\", "\\\\").replace("\"", "\\\"");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/webdownload/ad/list", exchange ->
                answer(exchange, "{\"result\":1,\"data\":{\"ad_data\":\"" + adData + "\"}}"));
        for (String path : new String[]{"/webdownload/ad/click", "/webdownload/result", "/webdownload/viewer"}) {
            server.createContext(path, exchange -> answer(exchange, "{\"result\":1}"));
        }
        server.start();
        System.out.println("Stats server on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        StringBuilder report = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        for (String pair : (body + "&" + (query == null ? "" : query)).split("&")) {
            if (!pair.isEmpty()) report.append("\n  ").append(URLDecoder.decode(pair, StandardCharsets.UTF_8).replaceFirst("=", " = "));
        }
        System.out.println(report);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
