/*
 * Controls Tely endpoints through their HTTP API: dialing a SIP address, joining a meeting by its
 * ID, hanging up, muting the microphone and reading call status. Each command opens its own
 * auto-closing client from endpointTargetFactory, builds a target under /api/v1/ with
 * TelyErrorInterceptor registered, and posts one "value" query parameter that holds a JSON object
 * encoded for a query string. State reads use a client from the caller and fetch the callstatus
 * document once into TelyEndpointState, which isCallActive and isMicrophoneMuted then inspect.
 * Processing and HTTP status exceptions are turned into the listener service's exception by
 * transformHttpException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.glassfish.jersey.uri.UriComponent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.helios.common.enums.Cluster;

@Component
@Profile("default")
public class TelyHttpDispatcher extends AbstractHttpDispatcher<TelyEndpointState> {

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        // The inner catch rethrows before this try closes the client, so the client is released on
        // both success and failure, and each command gets a fresh one.
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            try {
                // For a bridge address such as abc@host, the parameter sent is the encoded form of
                // {"touri":"abc@host"}.
                Map<String, String> valueParam = Collections.singletonMap("touri", bridgeAddress);
                getWebTarget(client, endpoint)
                        .path("service/sip/call/start/")
                        .queryParam("value", jsonToQueryParam(valueParam))
                        .request().post(null, String.class);
            } catch (ProcessingException | WebApplicationException e) {
                throw transformHttpException(e, endpoint);
            }
        }
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws ListenerServiceException.ExternalSystemException {
        // A meeting counts as production when its cluster is unset or PROD and it has a meeting
        // ID. Those meetings join by ID through the native call. Any other meeting, including one
        // with no ID, dials a generated dial string instead.
        boolean isProdMeeting = (meeting.getCluster() == null || Cluster.PROD.equals(meeting.getCluster()))
                && meeting.getMeetingId() != null;

        if (isProdMeeting) {
            dialAndJoinNativeBlueJeansMeeting(endpoint, meeting);
        } else {
            String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting, dialStyle, endpoint.getAddressStyle());
            dial(endpoint, dialString);
        }
    }

    public void dialAndJoinNativeBlueJeansMeeting(Endpoint endpoint, Meeting meeting) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            try {
                Map<String, String> valueParam = new HashMap<>();
                valueParam.put("meetingid", meeting.getMeetingId());
                // A missing passcode is sent as an empty string, so the JSON always carries both
                // keys.
                valueParam.put("passcode", meeting.getPasscode() == null ? "" : meeting.getPasscode());

                getWebTarget(client, endpoint)
                        .path("service/bluejeans/call/start/")
                        .queryParam("value", jsonToQueryParam(valueParam))
                        .request().post(null, String.class);
            } catch (ProcessingException | WebApplicationException e) {
                throw transformHttpException(e, endpoint);
            }
        }
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            try {
                Map<String, Integer> valueParam = Collections.singletonMap("callid", -1);
                getWebTarget(client, endpoint)
                        .path("service/bluejeans/call/end/")
                        .queryParam("value", jsonToQueryParam(valueParam))
                        .request().post(null, String.class);
            } catch (ProcessingException | WebApplicationException e) {
                throw transformHttpException(e, endpoint);
            }
        }
    }

    @Override
    public TelyEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
        try {
            TelyEndpointState endpointState = new TelyEndpointState();
            // Only call status is fetched, and the whole response is kept as a Jackson tree for
            // the checks below.
            endpointState.callStatus = getWebTarget(client, endpoint)
                    .path("callstatus")
                    .request()
                    .get(JsonNode.class);
            return endpointState;
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, TelyEndpointState state) throws ListenerServiceException.ExternalSystemException {
        // The in-call flag comes only from the "incall" field of the fetched status, and this
        // method makes no request of its own.
        return state.callStatus.get("incall").asBoolean();
    }

    @Override
    public String getCallActiveInfo(Endpoint endpoint, Client client, TelyEndpointState state) {
        return null;
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, TelyEndpointState state) throws ListenerServiceException.ExternalSystemException {
        if (isCallActive(endpoint, client, state)) {
            // The call ID selects the entry to read. For example, callid "7" reads
            // status[0]["7"].audiomuted. When no call is active, the microphone is reported as
            // unmuted.
            String callId = state.callStatus.get("callid").textValue();
            return state.callStatus
                    .get("status").get(0)
                    .get(callId).get("audiomuted").asBoolean();
        } else {
            return false;
        }
    }

    @Override
    public CallState getSystemDetails(Endpoint endpoint, Client client, TelyEndpointState state) throws ListenerServiceException.ExternalSystemException {
        // No system details are provided for Tely endpoints.
        return null;
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            try {
                Map<String, Boolean> valueParam = Collections.singletonMap("mutemic", shouldMute);
                // The response body is not read, so the Response is closed at once to release its
                // connection.
                getWebTarget(client, endpoint)
                        .path("service/sip/call/mutemic")
                        .queryParam("value", jsonToQueryParam(valueParam))
                        .request().post(null)
                        .close();
            } catch (ProcessingException | WebApplicationException e) {
                throw transformHttpException(e, endpoint);
            }
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.TELY_HTTP;
    }

    private WebTarget getWebTarget(Client client, Endpoint endpoint) {
        // The error interceptor is registered on every target built here, so commands and status
        // reads share the same error handling.
        return endpointTargetFactory.forEndpoint(client, endpoint)
                .path("/api/v1/")
                .register(TelyErrorInterceptor.class);
    }

    private String jsonToQueryParam(Object jsonObject) {
        try {
            String payload = objectMapper.writeValueAsString(jsonObject);
            // The JSON is percent-encoded for a query parameter, so braces, quotes, & and = cannot
            // split or end the query string.
            return UriComponent.contextualEncode(payload, UriComponent.Type.QUERY_PARAM);
        } catch (JsonProcessingException e) {
            // This exception is unchecked, so it passes the callers' catch blocks, which catch
            // only ProcessingException and WebApplicationException, and is not converted by
            // transformHttpException.
            throw new RuntimeException("failed to convert JSON to query param", e);
        }
    }
}
