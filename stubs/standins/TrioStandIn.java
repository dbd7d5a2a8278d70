// Stand-in for a Polycom Trio's REST API (a device, which cannot be had here). It keeps one call,
// its mute and its configuration from what it is sent, and answers each request with a Trio status
// in the body ({"Status": "2000", "data": {...}}; errors such as 4007 "call does not exist" too).
// POST /api/v1/callctrl/hold puts the call on hold, so that ending or muting it answers 4003.
package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TrioStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    public HttpServer server;
    /** The number called, while a call is up; else null. */
    public volatile String callee;
    public volatile boolean held;
    public volatile boolean muted;
    /** The data of each mgmt/config/set request, in order. */
    public final List<JsonNode> configSets = new CopyOnWriteArrayList<>();
    private int callHandle;

    /** Usage: TrioStandIn PORT USERNAME PASSWORD */
    public static void main(final String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }

    public static TrioStandIn start(final int port, final String username, final String password) throws IOException {
        TrioStandIn standIn = new TrioStandIn();
        standIn.server = HttpStandIn.start(port, username, password, standIn::handle);
        return standIn;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = HttpStandIn.body(exchange);
        JsonNode data = body.isEmpty() ? JSON.missingNode() : JSON.readTree(body).path("data");
        ObjectNode reply = JSON.createObjectNode().put("Status", "2000");
        switch (request) {
        case "POST /api/v1/callctrl/dial":
            callee = data.path("Dest").asText();
            held = false;
            muted = false;
            callHandle++;
            break;
        case "GET /api/v1/webCallControl/callStatus":
            if (callee != null) {
                reply.putObject("data").put("CallHandle", "0x" + callHandle).put("RemotePartyNumber", callee)
                        .put("CallState", held ? "Hold" : "Connected");
            }
            break;
        case "POST /api/v1/callctrl/endCall":
        case "POST /api/v1/callctrl/mute":
        case "POST /api/v1/callctrl/hold":
            if (callee == null || request.endsWith("endCall") && !("0x" + callHandle).equals(data.path("Ref").asText())) {
                reply.put("Status", callee == null ? "4007" : "4000");
            } else if (held && !request.endsWith("hold")) {
                reply.put("Status", "4003");
            } else if (request.endsWith("endCall")) {
                callee = null;
            } else if (request.endsWith("mute")) {
                muted = "1".equals(data.path("state").asText());
            } else {
                held = true;
            }
            break;
        case "GET /api/v1/mgmt/device/info":
            reply.putObject("data").put("ModelNumber", "Trio Stand-in").put("FirmwareRelease", "7.2.0");
            break;
        case "POST /api/v1/mgmt/config/set":
            configSets.add(data);
            break;
        default:
            reply.put("Status", "4004");
        }
        if (callee == null && request.endsWith("callStatus")) {
            reply.put("Status", "4007");
        }
        HttpStandIn.respond(exchange, 200, "application/json", reply.toString());
    }
}
