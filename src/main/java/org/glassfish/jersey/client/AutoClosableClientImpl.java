/*
 * Makes a JAX-RS client usable in try-with-resources by forwarding every call, close included, to
 * one wrapped client. Closing the wrapper therefore closes that client. The configuring methods
 * hand back the wrapper rather than what the wrapped client returns, so a chain of calls ends on
 * the closable type.
 */
package org.glassfish.jersey.client;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;

/**
 * Hands every call on to the wrapped client; register and property return this wrapper.
 */
public class AutoClosableClientImpl implements AutoCloseableClient {

    /**
     * This is the client that every call goes to; closing the wrapper closes it, so the two share
     * one lifetime.
     */
    private final Client client;

    /**
     * The client is not checked for null; a null client fails with NullPointerException on the
     * first forwarded call.
     */
    public AutoClosableClientImpl(final Client client) {
        this.client = client;
    }

    @Override
    public void close() {
        // Closes the wrapped client; whatever that client does on a second close applies here too.
        client.close();
    }

    @Override
    public WebTarget target(final String uri) {
        // The target comes from the wrapped client unwrapped, so calls made on it never pass back
        // through this wrapper.
        return client.target(uri);
    }

    @Override
    public WebTarget target(final URI uri) {
        return client.target(uri);
    }

    @Override
    public WebTarget target(final UriBuilder uriBuilder) {
        return client.target(uriBuilder);
    }

    @Override
    public WebTarget target(final Link link) {
        return client.target(link);
    }

    @Override
    public Builder invocation(final Link link) {
        return client.invocation(link);
    }

    @Override
    public SSLContext getSslContext() {
        return client.getSslContext();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return client.getHostnameVerifier();
    }

    @Override
    public Configuration getConfiguration() {
        return client.getConfiguration();
    }

    @Override
    public Client property(final String name, final Object value) {
        client.property(name, value);
        // Returning this instead of the wrapped client's result keeps a chain such as
        // register(a).register(b) on the wrapper, so try-with-resources still closes it.
        return this;
    }

    @Override
    public Client register(final Class<?> componentClass) {
        client.register(componentClass);
        return this;
    }

    @Override
    public Client register(final Class<?> componentClass, final int priority) {
        client.register(componentClass, priority);
        return this;
    }

    @Override
    public Client register(final Class<?> componentClass, final Class<?>... contracts) {
        client.register(componentClass, contracts);
        return this;
    }

    @Override
    public Client register(final Class<?> componentClass, final Map<Class<?>, Integer> contracts) {
        client.register(componentClass, contracts);
        return this;
    }

    @Override
    public Client register(final Object component) {
        client.register(component);
        return this;
    }

    @Override
    public Client register(final Object component, final int priority) {
        client.register(component, priority);
        return this;
    }

    @Override
    public Client register(final Object component, final Class<?>... contracts) {
        client.register(component, contracts);
        return this;
    }

    @Override
    public Client register(final Object component, final Map<Class<?>, Integer> contracts) {
        client.register(component, contracts);
        return this;
    }
}
