package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import org.w3c.dom.Document;

/**
 * What a Tandberg endpoint reported: its status document and, where it was fetched, its
 * configuration document (else null).
 */
public class TandbergEndpointState {

    public Document status;

    public Document configuration;
}
