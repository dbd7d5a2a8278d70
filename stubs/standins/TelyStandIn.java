// Stand-in for a Tely room system's REST API (a device, which cannot be had here). It keeps one
// call from what it is sent and answers callstatus from it; a request it cannot serve gets an HTTP
// error status with the body {"error": "message"}.
package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class TelyStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    public HttpServer server;
    /** The value of the request that started the current call; null while there is no call. */
    public volatile JsonNode call;
    private int callId;
    private boolean muted;

    /** Usage: TelyStandIn PORT */
    public static void main(final String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static TelyStandIn start(final int port) throws IOException {
        TelyStandIn standIn = new TelyStandIn();
        standIn.server = HttpStandIn.start(port, standIn::handle);
        return standIn;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        String command = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if ("GET /api/v1/callstatus".equals(command)) {
            ObjectNode status = JSON.createObjectNode().put("incall", call != null).put("callid", call != null ? String.valueOf(callId) : "");
            if (call != null) {
                status.putArray("status").addObject().putObject(String.valueOf(callId)).put("audiomuted", muted);
            }
            HttpStandIn.respond(exchange, 200, "application/json", status.toString());
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        JsonNode value = query != null && query.startsWith("value=")
                ? JSON.readTree(URLDecoder.decode(query.substring("value=".length()), StandardCharsets.UTF_8))
                : JSON.missingNode();
        switch (command) {
        case "POST /api/v1/service/sip/call/start/":
        case "POST /api/v1/service/bluejeans/call/start/":
            call = value;
            callId++;
            muted = false;
            break;
        case "POST /api/v1/service/bluejeans/call/end/":
            if (call == null) {
                error(exchange, 409, "No call to end");
                return;
            }
            call = null;
            break;
        case "POST /api/v1/service/sip/call/mutemic":
            if (call == null) {
                error(exchange, 409, "Not in a call");
                return;
            }
            muted = value.path("mutemic").asBoolean();
            break;
        default:
            error(exchange, 404, "Unknown request " + command);
            return;
        }
        HttpStandIn.respond(exchange, 200, "application/json", "{\"result\":\"ok\"}");
    }

    private static void error(final HttpExchange exchange, final int status, final String message) throws IOException {
        HttpStandIn.respond(exchange, status, "application/json", JSON.createObjectNode().put("error", message).toString());
    }
}
