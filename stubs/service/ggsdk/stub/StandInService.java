/*
 * Stand-in for the ad and feedback service that the library reaches (set the system property
 * "ggsdk.server" to its address). It answers from a data folder that its user fills:
 *   config.json         the ad settings, for GET /games/config (403 without a secret_key)
 *   ads/POSITION.json   the ad of a position, for GET /games/content?position=POSITION (404 when
 *                       there is none); "{server}" in it becomes this server's address
 *   images/NAME         the images, for GET /images/NAME
 * and appends each event (POST /games/event) and feedback (POST /games/feedback; 400 without
 * packageName or content) it gets to requests.log in that folder.
 *
 * Start: java stubs/service/ggsdk/stub/StandInService.java DATA_FOLDER PORT
 */
package ggsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

public final class StandInService {
    private StandInService() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at " + address(server));
    }

    /**
     * Starts the service on the loopback address; port 0 takes a free port.
     */
    public static HttpServer start(File data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/games/config", exchange -> {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            if (params.get("secret_key") == null || params.get("secret_key").isEmpty()) {
                send(exchange, 403, new byte[0]);
            } else {
                sendFile(exchange, new File(data, "config.json"), null);
            }
        });
        server.createContext("/games/content", exchange -> {
            String position = params(exchange.getRequestURI().getRawQuery()).get("position");
            sendFile(exchange, new File(data, "ads/" + position + ".json"), address(server));
        });
        server.createContext("/images/", exchange -> sendFile(exchange,
                new File(data, "images/" + new File(exchange.getRequestURI().getPath()).getName()), null));
        server.createContext("/games/event", exchange -> {
            record(data, "event", params(body(exchange)));
            send(exchange, 200, new byte[0]);
        });
        server.createContext("/games/feedback", exchange -> {
            Map<String, String> params = params(body(exchange));
            if (params.get("packageName") == null || params.get("content") == null) {
                send(exchange, 400, new byte[0]);
            } else {
                record(data, "feedback", params);
                send(exchange, 200, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    public static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static synchronized void record(File data, String kind, Map<String, String> params) throws IOException {
        Files.write(new File(data, "requests.log").toPath(),
                (kind + " " + params + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String form) {
        Map<String, String> params = new TreeMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /**
     * Sends the file, with "{server}" replaced by the server's address when that is given; 404
     * when there is no such file.
     */
    private static void sendFile(HttpExchange exchange, File file, String server) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (server != null) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{server}", server)
                    .getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, bytes);
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
