/*
 * Controls a Trio-family endpoint through a JSON HTTP API under /api/v1: it dials, hangs up, reads
 * call status and device info, toggles the microphone and writes calendar settings. Public actions
 * open their own auto-closing client, while the state queries use a client passed in by the
 * caller. Every request goes through sendCommand, which wraps POST parameters in a "data" object,
 * registers a retry filter and an error interceptor, and turns the reply's Status and data into a
 * TrioResponse. fetchEndpointState stores one callStatus reply in a TrioEndpointState, and
 * isCallActive and getCallActiveInfo read that reply without another request. Several methods
 * catch IncorrectlyProvisioned with a ClientErrorException cause and map its HTTP status to a
 * TrioStatus, either to treat "no call" as an empty result or to rethrow with a clearer message.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.client.Entity;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.IncorrectlyProvisioned;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomHttpDispatcher;

@Component
@Profile("default")
public class PolycomHttpTrioDispatcher extends PolycomHttpDispatcher<TrioEndpointState> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpTrioDispatcher.class);

    /**
     * Prefix for every request path; sendCommand appends the caller's subPath after it, so
     * "callctrl/dial" becomes /api/v1/callctrl/dial.
     */
    private static final String API_ROOT = "/api/v1";
    /**
     * A single filter instance is shared by all requests and registered on each target in
     * sendCommand.
     */
    private static final ClientResponseFilter RETRY_FILTER = new TrioRetryFilter();

    /**
     * Only used to build a new TrioErrorInterceptor for each request.
     */
    @Autowired
    private ObjectMapper objectMapper;


    /*******************************\
     |  EndpointDispatcher Actions  |
    \*******************************/

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ExternalSystemException {
        // The client is closed when the block exits, also when sendCommand throws.
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient() ){
            Map<String, Object> params = new HashMap<>();
            params.put("Dest", bridgeAddress);
            // SignalingProtocol.getForEndpoint chooses one of the three strings for this endpoint;
            // both entries end up inside the "data" object of the POST body.
            params.put("Type", SignalingProtocol.getForEndpoint(endpoint, "SIP", "H323", "SIP"));

            // The reply is ignored; failures surface as ExternalSystemException from sendCommand.
            sendCommand(endpoint, client, "callctrl/dial", HttpMethod.POST, params);
        }
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient() ){
            // A null handle means the device reports no call, and then hangUp sends nothing and
            // returns normally.
            String callHandle = getCallHandle(endpoint, client);
            if ( callHandle !=  null ){
                // Ref names the call to end, using the handle read from callStatus just before.
                Map<String, String> params = Collections.singletonMap("Ref", callHandle);
                try {
                    sendCommand(endpoint, client, "callctrl/endCall", HttpMethod.POST, params);
                }
                catch (IncorrectlyProvisioned ex) {
                    // Inspect the endpoint's error status to detect a call on hold
                    if ((ex.getCause() != null) && ClientErrorException.class.isAssignableFrom(ex.getCause().getClass())) {
                        ClientErrorException ce = (ClientErrorException) ex.getCause();
                        int httpStatus = ce.getResponse().getStatus();
                        // Maps the endpoint's HTTP status back to a TrioStatus so that the on-hold
                        // case can be told apart from other rejections.
                        TrioStatus trioStatus = TrioStatus.fromFakeHttpStatusCode(httpStatus);
                        if (TrioStatus.OPERATION_NOT_ALLOWED.equals(trioStatus)) {
                            // ClientErrorException is unchecked, so it leaves the method despite
                            // the throws clause, and its message replaces the generic provisioning
                            // error.
                            throw new ClientErrorException("Cannot hang up Trio while the call is on hold. Resume the call and try again.",
                                                           httpStatus);
                        }
                    }
                    // Any other failure is rethrown unchanged.
                    throw ex;
                }
            }
        }
    }

    @Override
    public TrioEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ExternalSystemException {
        // The response field starts out null, and isCallActive reads a null response as "no call".
        TrioEndpointState state = new TrioEndpointState();
        try {
            state.response = sendCommand(endpoint, client, "webCallControl/callStatus", HttpMethod.GET, null);
        }
        catch (IncorrectlyProvisioned ex) {
            if ((ex.getCause() != null) && ClientErrorException.class.isAssignableFrom(ex.getCause().getClass())) {
                ClientErrorException ce = (ClientErrorException) ex.getCause();
                TrioStatus trioStatus = TrioStatus.fromFakeHttpStatusCode(ce.getResponse().getStatus());
                // A call that does not exist is the idle case, not an error, so the empty state is
                // returned.
                if (TrioStatus.CALL_DOES_NOT_EXIST.equals(trioStatus)) {
                    return state;
                }
            }
            throw ex;
        }
        return state;
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, TrioEndpointState state) throws ExternalSystemException {
        // Both a missing reply (idle device) and a reply without data count as inactive.
        if ((state.response == null) || (state.response.getData() == null)) {
            return false;
        }
        // path() yields a missing node instead of null when CallHandle is absent, and asText(null)
        // then returns null, so the call is active exactly when a CallHandle is present.
        return state.response.getData().path("CallHandle").asText(null) != null;
    }

    @Override
    public String getCallActiveInfo(Endpoint endpoint, Client client, TrioEndpointState state) throws ExternalSystemException {
        if ( (state.response != null) && (state.response.getData() != null) ) {
            // The remote number of the current call, or null when it is absent or there is no
            // reply.
            return state.response.getData().path("RemotePartyNumber").asText(null);
        }
        return null;
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, TrioEndpointState state) throws ExternalSystemException {
        // The mute state is never queried on this device; it is always reported as unmuted.
        return false;
    }

    @Override
    public CallState getSystemDetails(Endpoint endpoint, Client client, TrioEndpointState state) throws ExternalSystemException {
        CallState callState = new CallState();
        // Makes its own request and ignores the cached state.
        TrioResponse response = sendCommand(endpoint, client, "mgmt/device/info", HttpMethod.GET, null);
        if (response !=  null && response.getData() != null) {
            if(response.getData().has("ModelNumber")) {
                // textValue() returns null when the node is not a JSON string.
                callState.setSystemModelName(response.getData().get("ModelNumber").textValue());
            }
            if(response.getData().has("FirmwareRelease")) {
                callState.setSoftwareVersion(response.getData().get("FirmwareRelease").textValue());
            }
        } else {
            // Null means no details at all; a missing single field just stays unset on the
            // CallState.
            return null;
        }
        return callState;
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient() ) {
            // The device expects the state as the string "1" or "0" rather than a boolean.
            Map<String, ?> params = Collections.singletonMap("state", shouldMute ? "1" : "0");
            sendCommand(endpoint, client, "callctrl/mute", HttpMethod.POST, params);
        }
        catch (IncorrectlyProvisioned ex) {
            if ((ex.getCause() != null) && ClientErrorException.class.isAssignableFrom(ex.getCause().getClass())) {
                ClientErrorException ce = (ClientErrorException) ex.getCause();
                int httpStatus = ce.getResponse().getStatus();
                TrioStatus trioStatus = TrioStatus.fromFakeHttpStatusCode(httpStatus);
                // Muting with no active call gets a specific message instead of the generic
                // provisioning error.
                if (TrioStatus.CALL_DOES_NOT_EXIST.equals(trioStatus)) {
                    throw new ClientErrorException("Cannot mute/unmute Trio mic while not in a call.", httpStatus);
                }
                if (TrioStatus.OPERATION_NOT_ALLOWED.equals(trioStatus)) {
                    throw new ClientErrorException("Cannot mute/unmute Trio mic while the call is on hold. Resume the call and try again.",
                                                   httpStatus);
                }
            }
            throw ex;
        }
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ExternalSystemException {
        // Read from the endpoint before any request, and used to decide whether the second config
        // write happens.
        boolean shouldEnableCalendarPush = (CalendarPushMode.ENABLED == endpoint.getCalendarPushMode());

        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            // First, we have to disable Trio calendars
            TrioCalendarConfig calendarConfig = new TrioCalendarConfig();
            // Fills calendarConfig for this endpoint; if this machine's address cannot be found,
            // the UnknownHostException branch below returns false.
            populateCalendarConfig(endpoint, calendarConfig, shouldEnableCalendarPush);

            // A freshly built config, not the populated one, is written first to turn calendars
            // off; this write happens whether or not push is enabled.
            setConfig(endpoint, client, new TrioCalendarConfig().toManagementConfigurationParameters());

            // Then, if the enable flag is true, we can try to turn on calendar pushes.
            if (shouldEnableCalendarPush) {
                // The second write applies the populated settings, only when the push mode is
                // ENABLED.
                setConfig(endpoint, client, calendarConfig.toManagementConfigurationParameters());
            }
        }
        catch (UnknownHostException e) {
            LOGGER.error("Unable to determine this machine's IP address; Polycom Trio calendar pushes won't work.");
            // False reports that nothing was pushed; no exception reaches the caller in this case.
            return false;
        }
        catch (WebApplicationException|ProcessingException e) {
            // Converts HTTP and transport failures into the endpoint exception type.
            throw transformHttpException(e, endpoint);
        }
        // True once the config writes have gone through, including the case where only the
        // disabling write ran.
        return true;
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_REALPRESENCE_TRIO;
    }


    /**********************\
     |  Private functions  |
    \**********************/

    /** Returns null if Trio is not currently in a call. */
    private String getCallHandle(Endpoint endpoint, Client client) throws ExternalSystemException {
        try {
            // Uses the same callStatus request as fetchEndpointState, but makes a fresh request
            // each time.
            TrioResponse response = sendCommand(endpoint, client, "webCallControl/callStatus", HttpMethod.GET, null);
            return response.getData().get("CallHandle").textValue();
        }
        catch (IncorrectlyProvisioned ex) {
            if ((ex.getCause() != null) && ClientErrorException.class.isAssignableFrom(ex.getCause().getClass())) {
                ClientErrorException ce = (ClientErrorException) ex.getCause();
                TrioStatus trioStatus = TrioStatus.fromFakeHttpStatusCode(ce.getResponse().getStatus());
                // No call gives null, which hangUp treats as nothing to end.
                if (TrioStatus.CALL_DOES_NOT_EXIST.equals(trioStatus)) {
                    return null;
                }
            }
            throw ex;
        }
    }

    /**
     * Set configuration parameters through mgmt/config/set.
     */
    private TrioResponse setConfig(Endpoint endpoint, Client client, Map<String, String> parameters) throws ExternalSystemException {
        // This method is used to disable calendar pushes when they are not required,
        //  and enable calendar pushes when the endpoint is marked as using them.
        return sendCommand(endpoint, client, "mgmt/config/set", HttpMethod.POST, parameters);
    }

    /**
     * Sends one request and returns the parsed reply; sendCommand is the only place in this class
     * that touches the endpoint's HTTP API.
     */
    private TrioResponse sendCommand(Endpoint endpoint, Client client, String subPath, HttpMethod verb,
                                    Map<String, ?> params)
            throws ExternalSystemException {
        Map<String, ?> requestBody = null;
        // Only a POST with parameters gets a body, wrapped as {"data": params}; dial, for example,
        // sends {"data":{"Dest":...,"Type":...}}. GET requests and parameterless POSTs keep
        // requestBody null.
        if (verb == HttpMethod.POST && params != null) {
            requestBody = Collections.singletonMap("data", params);
        }

        try {
            // The retry filter and error interceptor are registered on this request's target, so
            // each request gets a new interceptor.
            JsonNode response = endpointTargetFactory.forEndpoint(client, endpoint)
                                                     .register(RETRY_FILTER)
                                                     .register(new TrioErrorInterceptor(objectMapper))
                                                     .path(API_ROOT)
                                                     .path(subPath)
                                                     .request()
                                                     .method(verb.name(), Entity.json(requestBody), JsonNode.class);
            // The numeric Status in the body is converted to a TrioStatus, and data may be null,
            // which callers check before reading it.
            TrioStatus responseStatus = TrioStatus.fromTrioErrorCode(response.get("Status").asInt());
            JsonNode responseData = response.get("data");
            return new TrioResponse(responseStatus, responseData);
        }
        catch (WebApplicationException|ProcessingException e) {
            // JAX-RS errors are converted here, so callers only see ExternalSystemException or its
            // subtypes.
            throw transformHttpException(e, endpoint);
        }
    }
}
