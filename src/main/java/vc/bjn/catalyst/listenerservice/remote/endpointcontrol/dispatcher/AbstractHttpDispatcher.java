/*
 * Builds the call state of HTTP-controlled endpoints from a single fetch. getCallState opens a
 * short-lived client and asks the subclass once for a state object S. The subclass's four readers
 * then pull system details, call activity, call info and mute status from that same object and
 * client. The class also maps HTTP failures onto the service's exceptions, treating 4xx answers as
 * provisioning problems.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.client.Client;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.IncorrectlyProvisioned;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;

/**
 * A dispatcher for endpoints with an HTTP API. The call state is read from one fetched endpoint
 * state of type S.
 */
public abstract class AbstractHttpDispatcher<S> extends AbstractDispatcher {

    @Autowired
    protected EndpointTargetFactory endpointTargetFactory;

    /**
     * Called once per getCallState, before any reader; the returned S goes unchanged to all four
     * readers.
     */
    public abstract S fetchEndpointState(Endpoint endpoint, Client client) throws ExternalSystemException;

    public abstract boolean isCallActive(Endpoint endpoint, Client client, S state) throws ExternalSystemException;

    public abstract String getCallActiveInfo(Endpoint endpoint, Client client, S state) throws ExternalSystemException;

    public abstract boolean isMicrophoneMuted(Endpoint endpoint, Client client, S state) throws ExternalSystemException;

    /**
     * The system's model and software, or null when the endpoint tells none.
     */
    public abstract CallState getSystemDetails(Endpoint endpoint, Client client, S state) throws ExternalSystemException;

    @Override
    public CallState getCallState(final Endpoint endpoint) throws ExternalSystemException {
        // Try-with-resources closes the client once every reader has returned, so any extra
        // request a reader makes through the client must finish inside that reader.
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            S state = fetchEndpointState(endpoint, client);
            // System details are read first because they may supply the CallState object itself;
            // the three setters below then fill only the call fields on it.
            CallState callState = getSystemDetails(endpoint, client, state);
            // When the endpoint reports no details, a blank CallState is used so the call fields
            // are still set.
            if (callState == null) {
                callState = new CallState();
            }
            callState.setCallActive(isCallActive(endpoint, client, state));
            callState.setCallActiveInfo(getCallActiveInfo(endpoint, client, state));
            callState.setMicrophoneMuted(isMicrophoneMuted(endpoint, client, state));
            return callState;
        }
    }

    /**
     * Subclasses can override this to map protocol-specific failures; by default it defers to
     * toExternalSystemException.
     */
    protected ExternalSystemException transformHttpException(final Exception e, final Endpoint endpoint) {
        return toExternalSystemException(e, endpoint);
    }

    /**
     * A 4xx answer becomes IncorrectlyProvisioned, anything else ExternalSystemException; the
     * cause is kept.
     */
    public static ExternalSystemException toExternalSystemException(final Exception e, final Endpoint endpoint) {
        String message = "Endpoint " + endpoint.getName() + " (" + endpoint.getControlAddress() + "): " + e.getMessage();
        // JAX-RS raises ClientErrorException for 4xx answers, so those become
        // IncorrectlyProvisioned, including the Trio error statuses 460 to 471; 5xx answers,
        // connection failures and interrupts fall through to ExternalSystemException.
        if (e instanceof ClientErrorException) {
            return new IncorrectlyProvisioned(message, e);
        }
        return new ExternalSystemException(message, e);
    }
}
