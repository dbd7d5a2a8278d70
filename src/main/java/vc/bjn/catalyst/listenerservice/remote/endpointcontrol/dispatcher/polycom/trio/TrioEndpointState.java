/*
 * Holds a single Trio reply in a package-private field, which only code in this package can set or
 * read.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

/**
 * What a Trio reported about its call; a null response means there is no call.
 */
public class TrioEndpointState {

    TrioResponse response;
}
