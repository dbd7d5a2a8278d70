/*
 * Collects the three VideoOS calendar settings that PolycomHttpDispatcher fills and exposes them
 * as the name/value list of the config request body.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos;

import java.util.List;
import java.util.Map;

/**
 * A VideoOS system's calendar settings, written as the /rest/config body
 * {"vars": [{"name": …, "value": …}]}.
 */
public class VideoosCalendarConfig {

    private boolean enabled;
    /**
     * Starts empty because Map.of rejects null values; setting null here would make getVars throw
     * NullPointerException.
     */
    private String serverAddress = "";
    private boolean useTls;

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setServerAddress(final String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setUseTls(final boolean useTls) {
        this.useTls = useTls;
    }

    /**
     * The booleans become the strings true and false. Each call builds a new immutable list in a
     * fixed order: enabled, address, TLS.
     */
    public List<Map<String, String>> getVars() {
        return List.of(
                Map.of("name", "calendar.enabled", "value", String.valueOf(enabled)),
                Map.of("name", "calendar.server.address", "value", serverAddress),
                Map.of("name", "calendar.server.usetls", "value", String.valueOf(useTls)));
    }
}
