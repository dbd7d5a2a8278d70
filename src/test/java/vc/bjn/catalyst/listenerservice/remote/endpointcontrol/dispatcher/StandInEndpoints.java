package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Endpoints that point at a stand-in on this machine.
 */
public final class StandInEndpoints {

    private StandInEndpoints() {
    }

    /** An endpoint of the protocol at 127.0.0.1:port, over http, with the stand-ins' admin/secret login. */
    public static Endpoint at(final ControlProtocol protocol, final int port) {
        Endpoint endpoint = new Endpoint();
        endpoint.setId("ep1");
        endpoint.setName("Room");
        endpoint.setControlProtocol(protocol);
        endpoint.setControlAddress("127.0.0.1");
        endpoint.setControlPort(port);
        endpoint.setControlScheme("http");
        endpoint.setControlUsername("admin");
        endpoint.setControlPassword("secret");
        return endpoint;
    }
}
