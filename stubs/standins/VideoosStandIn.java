// Stand-in for a Polycom VideoOS system's REST API (a device, which cannot be had here). It keeps
// its conferences, its microphone mute and its configuration variables from what it is sent.
package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class VideoosStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    public HttpServer server;
    /** The address of each conference, by id. */
    public final Map<Integer, String> conferences = new ConcurrentSkipListMap<>();
    /** The configuration variables set, by name. */
    public final Map<String, String> config = new ConcurrentHashMap<>();
    /** How many requests were sent to /rest/config. */
    public volatile int configRequests;
    private boolean muted;
    private int nextId = 1;

    /** Usage: VideoosStandIn PORT USERNAME PASSWORD */
    public static void main(final String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }

    public static VideoosStandIn start(final int port, final String username, final String password) throws IOException {
        VideoosStandIn standIn = new VideoosStandIn();
        standIn.server = HttpStandIn.start(port, username, password, standIn::handle);
        return standIn;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = HttpStandIn.body(exchange);
        JsonNode reply;
        if ("GET /rest/conferences".equals(request)) {
            ArrayNode list = JSON.createArrayNode();
            conferences.forEach((id, address) -> list.addObject().put("id", id).putArray("connections").addObject().put("address", address));
            reply = list;
        } else if ("POST /rest/conferences".equals(request)) {
            int id = nextId++;
            conferences.put(id, JSON.readTree(body).path("address").asText());
            reply = JSON.createObjectNode().put("id", id);
        } else if (request.startsWith("DELETE /rest/conferences/")) {
            if (conferences.remove(Integer.valueOf(request.substring("DELETE /rest/conferences/".length()))) == null) {
                HttpStandIn.respond(exchange, 404, "text/plain", "No such conference");
                return;
            }
            reply = JSON.createObjectNode();
        } else if ("GET /rest/audio/muted".equals(request)) {
            reply = JSON.getNodeFactory().booleanNode(muted);
        } else if ("POST /rest/audio/muted".equals(request)) {
            JsonNode value = JSON.readTree(body);
            if (value == null || !value.isBoolean()) {
                HttpStandIn.respond(exchange, 400, "text/plain", "Body must be true or false");
                return;
            }
            muted = value.asBoolean();
            reply = JSON.createObjectNode();
        } else if ("GET /rest/system".equals(request)) {
            reply = JSON.createObjectNode().put("model", "VideoOS Stand-in").put("softwareVersion", "3.14.0").put("build", "42");
        } else if ("POST /rest/config".equals(request)) {
            configRequests++;
            ObjectNode result = JSON.createObjectNode();
            ArrayNode vars = result.putArray("vars");
            for (JsonNode variable : JSON.readTree(body).path("vars")) {
                String name = variable.path("name").asText();
                config.put(name, variable.path("value").asText());
                vars.addObject().put("name", name).put("requestedValue", variable.path("value").asText())
                        .put("result", name.isEmpty() ? "UNKNOWN_VARIABLE" : "NOERROR");
            }
            reply = result;
        } else {
            HttpStandIn.respond(exchange, 404, "text/plain", "Not found");
            return;
        }
        HttpStandIn.respond(exchange, 200, "application/json", reply.toString());
    }
}
