/*
 * Wraps a Tandberg endpoint's XML HTTP API. Reads are a GET to /getxml with a location query, and
 * writes POST an XML document to /putxml; both use targets from EndpointTargetFactory. fetchState
 * and sendCommand take a client that the caller owns, while the two batch methods open and close
 * their own. Failures in sendCommand and in the batch methods are converted through
 * AbstractHttpDispatcher.toExternalSystemException, but fetchState leaves conversion to its
 * caller. The bean exists only under the default Spring profile.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.EndpointTargetFactory;

/**
 * Reads a Tandberg endpoint's documents over /getxml and sends it commands over /putxml.
 */
@Component
@Profile({"default"})
public class TandbergApiClient {

    // Field-injected; the same factory supplies both the clients and the targets used below.
    @Autowired
    private EndpointTargetFactory endpointTargetFactory;

    /**
     * The document at the location, such as "/Status" or "/Configuration". HTTP failures are
     * thrown as they come, for the caller to convert.
     */
    public Document fetchState(final Client client, final Endpoint endpoint, final String location) {
        // Sends a GET to the endpoint root plus /getxml, with the location as a query parameter,
        // and parses the reply body into a DOM Document; a non-2xx reply throws a
        // WebApplicationException subclass.
        return endpointTargetFactory.forEndpoint(client, endpoint)
                .path("/getxml")
                .queryParam("location", location)
                .request()
                .get(Document.class);
    }

    /**
     * Sends one command and returns the endpoint's reply document.
     */
    public Document sendCommand(final Client client, final Endpoint endpoint, final Document command) throws ExternalSystemException {
        try {
            // The command goes out as text/xml and the reply is parsed as a Document; a non-2xx
            // reply throws a WebApplicationException subclass.
            return putxml(client, endpoint).post(Entity.entity(command, MediaType.TEXT_XML_TYPE), Document.class);
        } catch (WebApplicationException | ProcessingException e) {
            // A 4xx reply becomes IncorrectlyProvisioned; connection failures arrive as
            // ProcessingException and become a plain ExternalSystemException.
            throw AbstractHttpDispatcher.toExternalSystemException(e, endpoint);
        }
    }

    /**
     * Sends the commands one after another, each once the one before it is answered.
     */
    public void sendCommandsSequential(final Endpoint endpoint, final List<Document> commands) throws ExternalSystemException {
        // Returns before any client is opened, so an empty list makes no HTTP connection.
        if (commands.isEmpty()) {
            return;
        }
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            for (Document command : commands) {
                // The first failure throws out of the loop, so later commands are not sent; the
                // client is still closed.
                sendCommand(client, endpoint, command);
            }
        }
    }

    /**
     * Sends all the commands at once and waits for every answer.
     */
    public void sendCommandsParallel(final Endpoint endpoint, final List<Document> commands) throws ExternalSystemException {
        // No early return for an empty list here: an empty list opens and closes a client without
        // sending anything.
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            List<Future<Document>> replies = new ArrayList<>();
            for (Document command : commands) {
                // async() returns at once, so every request is in flight before any answer is
                // awaited; the order in which they reach the endpoint is not fixed.
                replies.add(putxml(client, endpoint).async().post(Entity.entity(command, MediaType.TEXT_XML_TYPE), Document.class));
            }
            for (Future<Document> reply : replies) {
                // get() blocks on each reply in list order. The first failure found this way ends
                // the wait, and the client closes without waiting for the remaining requests.
                reply.get();
            }
        } catch (ExecutionException e) {
            // The cause is the exception that the asynchronous request hit, so it maps the same
            // way as in sendCommand.
            throw AbstractHttpDispatcher.toExternalSystemException((Exception) e.getCause(), endpoint);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which was cleared when InterruptedException was thrown,
            // so code further up can still see it.
            Thread.currentThread().interrupt();
            throw AbstractHttpDispatcher.toExternalSystemException(e, endpoint);
        }
    }

    private Invocation.Builder putxml(final Client client, final Endpoint endpoint) {
        // Each call builds a new invocation builder on the shared client, so the parallel posts
        // share no builder state.
        return endpointTargetFactory.forEndpoint(client, endpoint).path("/putxml").request();
    }
}
