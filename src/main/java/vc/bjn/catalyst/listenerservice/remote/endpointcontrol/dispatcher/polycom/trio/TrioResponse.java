/*
 * An immutable pair of a Trio status and the reply's data node, set once in the constructor and
 * only read afterwards. getData returns the stored node itself, not a copy.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A Trio reply: its status and its data object (null when it has none).
 */
public class TrioResponse {

    private final TrioStatus status;
    private final JsonNode data;

    public TrioResponse(final TrioStatus status, final JsonNode data) {
        this.status = status;
        this.data = data;
    }

    public TrioStatus getStatus() {
        return status;
    }

    public JsonNode getData() {
        return data;
    }
}
