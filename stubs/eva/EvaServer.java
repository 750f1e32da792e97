/*
 * Stand-in for the Eva analytics collector that R.string.API_PROD names: a small local HTTP
 * server on 127.0.0.1 that prints each event (a JSON object) or batch (a JSON array) the app
 * posts to /events and answers 200. GET /privacy/en and /privacy/ru (the app's privacy entry)
 * answer a short plain page that stands in for the privacy policy. A single-file program:
 *     java stubs/eva/EvaServer.java [port]     (port 8765 by default, as API_PROD says)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EvaServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/events", EvaServer::handle);
        server.createContext("/privacy/", EvaServer::privacy);
        server.start();
        System.out.println("Eva collector stand-in listening on http://127.0.0.1:" + port + "/events");
    }

    private static void privacy(HttpExchange exchange) throws IOException {
        boolean get = "GET".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        reply(exchange, get ? 200 : 405, get ? "Privacy policy (" + exchange.getRequestURI().getPath().substring(9)
                + "): this local page stands in for the app's privacy policy.\n" : "method not allowed");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            String kind = body.startsWith("[") ? "batch" : "event";
            System.out.println(kind + ": " + body);
        }
        reply(exchange, status, status == 200 ? "ok" : "method not allowed");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] answer = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
