// Stand-in for the game's token service, a server that is not rebuilt here. It answers
// POST /identity/gameTokens with {"token": ...}, a token made from the request's gameExternalId,
// bundleExternalId, languageCode and version; a request without gameExternalId gets 400.
// Run on its own: java -cp target/classes com.telvator.stubs.GameTokenServiceStandIn [port]
package com.telvator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class GameTokenServiceStandIn {
    public static final int DEFAULT_PORT = 8091;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Game token service stand-in on http://localhost:" + port + "/identity/gameTokens");
    }

    /**
     * Starts the service on loopback; port 0 takes a free port (see getAddress()).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/identity/gameTokens", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status;
                String answer;
                try {
                    if (!"POST".equals(exchange.getRequestMethod())) {
                        status = 405;
                        answer = "{\"error\":\"POST only\"}";
                    } else {
                        JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                        String game = request.optString("gameExternalId", "");
                        if (game.isEmpty()) {
                            status = 400;
                            answer = "{\"error\":\"gameExternalId missing\"}";
                        } else {
                            status = 200;
                            answer = new JSONObject().put("token", token(game + "|" + request.optString("bundleExternalId")
                                    + "|" + request.optString("languageCode") + "|" + request.optString("version"))).toString();
                        }
                    }
                } catch (Exception e) {
                    status = 400;
                    answer = "{\"error\":\"malformed request\"}";
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static String token(String source) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
