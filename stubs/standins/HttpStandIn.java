// Shared plumbing of the HTTP stand-ins in this folder (stand-ins for the cloud API and the room
// systems, which cannot be had here): a server on loopback, basic auth, bodies in and out.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class HttpStandIn {

    private HttpStandIn() {
    }

    /** Serves the handler on 127.0.0.1 at the port (0: a free one) until the process ends. */
    static HttpServer start(final int port, final HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                respond(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Listening on 127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** The same, answering 401 to a request without the username and password as basic auth. */
    static HttpServer start(final int port, final String username, final String password, final HttpHandler handler) throws IOException {
        return start(port, exchange -> {
            if (hasBasicAuth(exchange, username, password)) {
                handler.handle(exchange);
            } else {
                respond(exchange, 401, "text/plain", "Unauthorized");
            }
        });
    }

    static boolean hasBasicAuth(final HttpExchange exchange, final String username, final String password) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    static String body(final HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void respond(final HttpExchange exchange, final int status, final String contentType, final String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
