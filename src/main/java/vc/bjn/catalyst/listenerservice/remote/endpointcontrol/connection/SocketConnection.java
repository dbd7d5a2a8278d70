/*
 * Sends byte messages to an endpoint's control port and reads replies that end in a terminator.
 * Callers set the terminator, and optionally the character set, then call open, then call as often
 * as needed, then close. The socket and streams are state shared by these calls, so one instance
 * holds one connection at a time.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemResponseException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A TCP connection to an endpoint's control port that exchanges messages ending in a terminator.
 * A new one for each use; failures become ExternalSystemResponseException.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SocketConnection {

    /**
     * open gives up on a connection after 10 seconds, and each blocking read gives up after 30
     * seconds of silence.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int READ_TIMEOUT_MILLIS = 30_000;

    /**
     * Used only to turn bytes into text for error messages; the connection itself carries the
     * bytes as given.
     */
    private Charset characterSet = StandardCharsets.US_ASCII;
    /**
     * Must be set before call; when unset, writing it throws NullPointerException, which the
     * IOException catch does not handle.
     */
    private byte[] terminator;
    private Endpoint endpoint;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /** The character set that messages are shown in when a call fails. */
    public void setCharacterSet(final Charset characterSet) {
        this.characterSet = characterSet;
    }

    public void setTerminator(final byte[] terminator) {
        // The array is copied, so later changes to the caller's array cannot change the framing.
        this.terminator = terminator.clone();
    }

    /**
     * Connects to the endpoint's control address, at its control port or else the protocol's
     * default port.
     */
    public void open(final Endpoint endpoint) throws ExternalSystemResponseException {
        this.endpoint = endpoint;
        int port = endpoint.getControlPort() != null ? endpoint.getControlPort() : endpoint.getControlProtocol().getDefaultControlPort();
        try {
            socket = new Socket();
            // The timed connect makes an unreachable host fail after CONNECT_TIMEOUT_MILLIS
            // instead of the system default.
            socket.connect(new InetSocketAddress(endpoint.getControlAddress(), port), CONNECT_TIMEOUT_MILLIS);
            // Makes each in.read() in call throw a SocketTimeoutException, an IOException, after
            // 30 seconds of silence.
            socket.setSoTimeout(READ_TIMEOUT_MILLIS);
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (IOException e) {
            // Releases a socket that was created but never connected before the failure is
            // reported.
            close();
            // The message shows the request as "connect" and the response as null.
            throw new ExternalSystemResponseException("Could not connect to " + endpoint.getControlAddress() + ":" + port + ": " + e.getMessage(),
                    e, endpoint, "connect", null);
        }
    }

    /**
     * Writes the message and the terminator, then reads one reply up to the terminator and
     * returns it without the terminator.
     */
    public byte[] call(final byte[] message) throws ExternalSystemResponseException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            out.write(message);
            out.write(terminator);
            out.flush();
            // Reads one byte at a time so nothing after the terminator is consumed; the buffered
            // stream keeps this from costing one system call per byte.
            while (!endsWithTerminator(reply)) {
                int next = in.read();
                // -1 means the endpoint closed the connection, which is reported the same way as a
                // timeout.
                if (next < 0) {
                    throw new IOException("Connection closed before the end of the reply");
                }
                reply.write(next);
            }
            byte[] bytes = reply.toByteArray();
            // Strips the terminator. For example, a reply of OK plus a two-byte terminator is 4
            // bytes, and copying the first 2 gives OK.
            return Arrays.copyOf(bytes, bytes.length - terminator.length);
        } catch (IOException e) {
            throw new ExternalSystemResponseException("Endpoint did not answer: " + e.getMessage(), e, endpoint,
                    new String(message, characterSet), reply.toString(characterSet));
        }
    }

    public void close() {
        try {
            if (socket != null) {
                // Closing the socket also closes the in and out streams taken from it.
                socket.close();
            }
        } catch (IOException e) {
            // Nothing is left to release.
        }
    }

    private boolean endsWithTerminator(final ByteArrayOutputStream reply) {
        byte[] bytes = reply.toByteArray();
        // Compares only the last terminator.length bytes, so a reply shorter than the terminator
        // never matches.
        return bytes.length >= terminator.length
                && Arrays.equals(bytes, bytes.length - terminator.length, bytes.length, terminator, 0, terminator.length);
    }
}
