/*
 * Combines the JAX-RS client and AutoCloseable types; close is redeclared without a checked
 * exception.
 */
package org.glassfish.jersey.client;

import javax.ws.rs.client.Client;

/**
 * A client that try-with-resources can close.
 */
public interface AutoCloseableClient extends Client, AutoCloseable {

    @Override
    void close();
}
