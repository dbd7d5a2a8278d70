/*
 * A response filter that lets Trio errors reported in the JSON body surface as HTTP errors, by
 * rewriting the response status before the entity is read. readStatus is shared with
 * TrioRetryFilter. It buffers the body so that later filters and the final entity reader still see
 * it unchanged.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import com.fasterxml.jackson.core.JsonProcessingException;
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
        TrioStatus trioStatus = TrioStatus.fromTrioErrorCode(readStatus(responseContext, objectMapper));
        // An unknown code (null) or 2000 leaves the real HTTP status alone. Example: a body Status
        // of 4001 sets 461, which JAX-RS raises as a ClientErrorException and
        // toExternalSystemException then turns into IncorrectlyProvisioned.
        if (trioStatus != null && trioStatus != TrioStatus.SUCCESS) {
            responseContext.setStatus(trioStatus.getFakeHttpStatusCode());
        }
    }

    /**
     * The Status code in the reply's body (0 when it has none or is not JSON), leaving the body to be read again.
     */
    static int readStatus(final ClientResponseContext responseContext, final ObjectMapper objectMapper) throws IOException {
        if (!responseContext.hasEntity()) {
            return 0;
        }
        byte[] body = responseContext.getEntityStream().readAllBytes();
        // An entity stream can be read only once, so it is replaced by a copy of the bytes;
        // without this, the caller's own read would find an empty body.
        responseContext.setEntityStream(new ByteArrayInputStream(body));
        try {
            // A JSON body with no Status field gives 0 through path and asInt, and 0 matches no
            // TrioStatus.
            return objectMapper.readTree(body).path("Status").asInt();
        } catch (JsonProcessingException e) {
            // A body that is not JSON carries no Trio status.
            return 0;
        }
    }
}
