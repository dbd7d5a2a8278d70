/*
 * Replays a Trio request once when the body reports a busy status, sending it through the same
 * client. The second reply's status, headers and body are then copied into the original response
 * context, so the caller only sees the retried answer.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

/**
 * Sends a request once more when the Trio answers that it is busy (status 4001), and hands on the
 * second answer instead.
 */
public class TrioRetryFilter implements ClientResponseFilter {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public void filter(final ClientRequestContext requestContext, final ClientResponseContext responseContext) throws IOException {
        // readStatus buffers the body, so when no retry happens the original reply is still
        // readable downstream.
        if (TrioStatus.fromTrioErrorCode(TrioErrorInterceptor.readStatus(responseContext, JSON)) != TrioStatus.DEVICE_BUSY) {
            return;
        }
        // A request with no body is replayed with a null entity, as a bodiless call such as a GET
        // needs.
        Entity<?> entity = requestContext.hasEntity() ? Entity.entity(requestContext.getEntity(), requestContext.getMediaType()) : null;
        // The replay copies only the URI, headers, method and entity of the original request.
        Response retried = requestContext.getClient().target(requestContext.getUri()).request()
                .headers(requestContext.getHeaders())
                .method(requestContext.getMethod(), entity);
        responseContext.setStatus(retried.getStatus());
        // Headers are cleared before copying, so none from the busy reply remain next to the
        // retried ones.
        responseContext.getHeaders().clear();
        retried.getStringHeaders().forEach(responseContext.getHeaders()::addAll);
        // The retried body is read fully into memory and becomes the stream that later filters and
        // the entity reader see.
        responseContext.setEntityStream(new ByteArrayInputStream(retried.readEntity(byte[].class)));
    }
}
