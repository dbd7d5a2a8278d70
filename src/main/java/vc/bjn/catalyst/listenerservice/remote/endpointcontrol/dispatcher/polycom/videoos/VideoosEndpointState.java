/*
 * Holds the conferences node in a package-private field, which only code in this package can set
 * or read.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * What a VideoOS system reported: its conferences as a JSON array (null when it sent none).
 */
public class VideoosEndpointState {

    JsonNode conferences;
}
