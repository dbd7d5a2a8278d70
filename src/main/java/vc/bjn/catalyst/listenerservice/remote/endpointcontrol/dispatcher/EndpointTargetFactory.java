/*
 * Centralises how dispatchers reach an endpoint over HTTP. newAutoCloseableClient wraps a client
 * from the injected provider so callers can close it with try-with-resources. forEndpoint turns an
 * Endpoint's control settings into a root WebTarget on a given client. Callers first obtain a
 * client and then build targets from it, so the client's lifetime bounds every request made
 * through those targets.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.UriBuilder;

import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Makes the HTTP clients and the targets that dispatchers send to endpoints through.
 */
@Component
public class EndpointTargetFactory {

    /**
     * A Provider is consulted on every newAutoCloseableClient call; whether each call yields a
     * distinct client depends on the provider's scope.
     */
    @Autowired
    @Qualifier("httpClient.relay")
    private Provider<Client> clientProvider;

    public AutoCloseableClient newAutoCloseableClient() {
        return new AutoClosableClientImpl(clientProvider.get());
    }

    /**
     * The endpoint's root URI, at the protocol's default port when the endpoint has none, over
     * http when the endpoint says so or the protocol's default port is 80 (else https), with basic
     * auth when the endpoint has a username.
     */
    public WebTarget forEndpoint(final Client client, final Endpoint endpoint) {
        int defaultPort = endpoint.getControlProtocol().getDefaultControlPort();
        int port = endpoint.getControlPort() != null ? endpoint.getControlPort() : defaultPort;
        String scheme = endpoint.getControlScheme() != null ? endpoint.getControlScheme() : (defaultPort == 80 ? "http" : "https");
        // The target is the bare root with no path; callers such as TandbergApiClient append their
        // own paths.
        WebTarget target = client.target(UriBuilder.fromPath("").scheme(scheme).host(endpoint.getControlAddress()).port(port));
        if (endpoint.getControlUsername() != null) {
            // A username without a password still sends basic auth, using an empty password rather
            // than skipping authentication.
            String password = endpoint.getControlPassword() != null ? endpoint.getControlPassword() : "";
            target = target.register(HttpAuthenticationFeature.basic(endpoint.getControlUsername(), password));
        }
        return target;
    }
}
