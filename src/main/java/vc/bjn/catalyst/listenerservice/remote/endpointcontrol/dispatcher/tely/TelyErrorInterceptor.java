package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Response;

/**
 * A Tely error answers an HTTP error status with the body {"error": "message"}. This filter raises
 * it as a WebApplicationException with that message (a ClientErrorException for 4xx), so that
 * requests that do not read the reply fail too.
 */
public class TelyErrorInterceptor implements ClientResponseFilter {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public void filter(final ClientRequestContext requestContext, final ClientResponseContext responseContext) throws IOException {
        Response.StatusType status = responseContext.getStatusInfo();
        if (status.getFamily() == Response.Status.Family.SUCCESSFUL) {
            return;
        }
        String message = responseContext.hasEntity()
                ? JSON.readTree(responseContext.getEntityStream()).path("error").asText(status.getReasonPhrase())
                : status.getReasonPhrase();
        Response response = Response.status(status).build();
        throw status.getFamily() == Response.Status.Family.CLIENT_ERROR
                ? new ClientErrorException(message, response)
                : new WebApplicationException(message, response);
    }
}
