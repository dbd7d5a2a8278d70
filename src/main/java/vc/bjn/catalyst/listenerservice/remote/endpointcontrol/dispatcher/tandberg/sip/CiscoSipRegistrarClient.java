package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.sip;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergEndpointState;

/**
 * Points a Cisco endpoint at this service's SIP proxy, or takes it off, as its settings ask.
 */
public interface CiscoSipRegistrarClient {

    /**
     * The state must hold the configuration as well as the status.
     */
    void configureSipProxyIfNecessary(Endpoint endpoint, TandbergEndpointState endpointState)
            throws ListenerServiceException.ExternalSystemException;
}
