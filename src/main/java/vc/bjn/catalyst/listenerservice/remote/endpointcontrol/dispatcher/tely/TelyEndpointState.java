package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * What a Tely endpoint reported: its call status as JSON.
 */
public class TelyEndpointState {

    JsonNode callStatus;
}
