// Stand-in for the cloud API's token endpoint, which cannot be had here. It serves
// POST /api/auth/oauth for one enterprise: client-credentials requests with that enterprise's basic
// auth and refresh requests with a refresh token it issued get fresh random tokens; anything else
// gets 401.
package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudApiStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String enterpriseName;
    private final String password;
    private final long lifetimeSeconds;
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    private CloudApiStandIn(final String enterpriseName, final String password, final long lifetimeSeconds) {
        this.enterpriseName = enterpriseName;
        this.password = password;
        this.lifetimeSeconds = lifetimeSeconds;
    }

    /** Usage: CloudApiStandIn PORT ENTERPRISE_NAME PASSWORD TOKEN_LIFETIME_SECONDS */
    public static void main(final String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], Long.parseLong(args[3]));
    }

    public static HttpServer start(final int port, final String enterpriseName, final String password, final long lifetimeSeconds)
            throws IOException {
        return HttpStandIn.start(port, new CloudApiStandIn(enterpriseName, password, lifetimeSeconds)::handle);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/api/auth/oauth".equals(exchange.getRequestURI().getPath())) {
            HttpStandIn.respond(exchange, 404, "text/plain", "Not found");
            return;
        }
        JsonNode request = JSON.readTree(HttpStandIn.body(exchange));
        String grantType = request.path("grant_type").asText();
        String refreshToken;
        if ("client_credentials".equals(grantType) && HttpStandIn.hasBasicAuth(exchange, enterpriseName, password)) {
            refreshToken = UUID.randomUUID().toString();
            refreshTokens.add(refreshToken);
        } else if ("refresh_token".equals(grantType) && refreshTokens.contains(request.path("refresh_token").asText())) {
            refreshToken = request.path("refresh_token").asText();
        } else {
            HttpStandIn.respond(exchange, 401, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String reply = JSON.writeValueAsString(Map.of("access_token", UUID.randomUUID().toString(), "refresh_token", refreshToken,
                "expires_in", lifetimeSeconds));
        HttpStandIn.respond(exchange, 200, "application/json", reply);
    }
}
