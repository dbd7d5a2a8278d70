/*
 * Finds an address for this machine without throwing, falling back when the host name cannot be
 * resolved.
 */
package vc.bjn.catalyst.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This machine's address, as endpoints should reach it; the loopback address when the host name
 * does not resolve.
 */
public final class LocalHostResolver {

    private LocalHostResolver() {
    }

    public static InetAddress getLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            // Falling back here spares every caller a checked UnknownHostException.
            return InetAddress.getLoopbackAddress();
        }
    }

    public static String getHostAddress() {
        return getLocalHost().getHostAddress();
    }
}
