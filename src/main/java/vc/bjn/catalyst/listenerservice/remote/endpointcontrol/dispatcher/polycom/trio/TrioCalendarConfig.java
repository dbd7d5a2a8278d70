/*
 * Holds the two calendar settings that PolycomHttpDispatcher fills and turns them into the
 * key-value parameters for a Trio's configuration call.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Trio's calendar settings. A new config is the disabled one, with no server.
 */
public class TrioCalendarConfig {

    private boolean enabled;
    /**
     * Starts empty rather than null, so the parameter map always holds a string for the URL.
     */
    private String serverUrl = "";

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** The parameters for mgmt/config/set. */
    public Map<String, String> toManagementConfigurationParameters() {
        // A LinkedHashMap keeps the enabled flag ahead of the URL when the parameters are
        // iterated.
        Map<String, String> parameters = new LinkedHashMap<>();
        // The Trio flag is written as 1 or 0, not as true or false.
        parameters.put("feature.exchangeCalendar.enabled", enabled ? "1" : "0");
        parameters.put("exchange.server.url", serverUrl);
        return parameters;
    }
}
