package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

/**
 * Gives a reply whose body carries an error Status the fake HTTP status of that Trio status, so
 * that Jersey raises a ClientErrorException that TrioStatus.fromFakeHttpStatusCode reads back.
 */
public class TrioErrorInterceptor implements ClientResponseFilter {

    private final ObjectMapper objectMapper;

    public TrioErrorInterceptor(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void filter(final ClientRequestContext requestContext, final ClientResponseContext responseContext) throws IOException {
        if (!responseContext.hasEntity()) {
            return;
        }
        byte[] body = responseContext.getEntityStream().readAllBytes();
        responseContext.setEntityStream(new ByteArrayInputStream(body));
        JsonNode status = objectMapper.readTree(body).path("Status");
        TrioStatus trioStatus = TrioStatus.fromTrioErrorCode(status.asInt());
        if (trioStatus != null && trioStatus != TrioStatus.SUCCESS) {
            responseContext.setStatus(trioStatus.getFakeHttpStatusCode());
        }
    }
}
