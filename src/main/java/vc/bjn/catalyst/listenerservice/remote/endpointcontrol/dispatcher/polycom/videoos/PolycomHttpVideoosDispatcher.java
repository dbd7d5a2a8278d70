/*
 * Controls a video endpoint through a JSON REST API under /rest: it dials, ends every open
 * conference, reads conferences, the mute state and system info, and writes calendar settings.
 * Public actions open their own auto-closing client, while the query methods use the caller's
 * client. All traffic goes through sendCommand, which sends the parameters object itself as the
 * JSON body and returns the raw JsonNode reply, turning JAX-RS failures into endpoint exceptions.
 * fetchEndpointState stores the conferences array in a VideoosEndpointState, and isCallActive and
 * getCallActiveInfo read it without another request.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.PolycomHttpDispatcher;

@Component
@Profile("default")
public class PolycomHttpVideoosDispatcher extends PolycomHttpDispatcher<VideoosEndpointState> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpVideoosDispatcher.class);

    /*******************************\
     |  EndpointDispatcher Actions  |
    \*******************************/

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient() ){
            Map<String, Object> params = new HashMap<>();
            params.put("address", bridgeAddress);
            // SignalingProtocol.getForEndpoint chooses one of "AUTO", "H323" or "SIP" for this
            // endpoint; rate is always sent as "0".
            params.put("dialType", SignalingProtocol.getForEndpoint(endpoint, "AUTO", "H323", "SIP"));
            params.put("rate", "0");

            // Paths in this class are full paths starting with /rest, because sendCommand adds no
            // root prefix.
            sendCommand(endpoint, client, "/rest/conferences", HttpMethod.POST, params);
        }
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient() ) {
            // Null when no conference with an id exists, and then nothing is deleted.
            ArrayList<String> conferenceIds = getConferenceIds(endpoint, client);
            if (conferenceIds != null) {
                ArrayList<ExternalSystemException> exceptions = new ArrayList<>();
                // A delete is tried for every conference even after an earlier one fails; failures
                // are collected instead of stopping the loop.
                for (String conferenceId : conferenceIds) {
                    try {
                        sendCommand(endpoint, client, "/rest/conferences/" + conferenceId, HttpMethod.DELETE);
                    } catch (ExternalSystemException e) {
                        exceptions.add(e);
                    }
                }
                // TODO: Handle partially deleted conferences better.
                if (!exceptions.isEmpty()) {
                    // Only the first collected failure is thrown, and it is thrown only after all
                    // deletes have been tried.
                    throw exceptions.get(0);
                }
            }
        }
    }

    @Override
    public VideoosEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ExternalSystemException {
        VideoosEndpointState state = new VideoosEndpointState();
        // A reply that is not an array leaves conferences null, which the readers below treat as
        // no call.
        JsonNode response = sendCommand(endpoint, client, "/rest/conferences", HttpMethod.GET);
        if ( (response != null) && response.isArray() ) {
            state.conferences = response;
        }
        return state;
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, VideoosEndpointState state) throws ExternalSystemException {
        if ( state.conferences == null ) {
            return false;
        }
        // Only the first conference is checked, and missing nodes report size 0, so both [] and
        // [{"connections":[]}] give false.
        return state.conferences.path(0).path("connections").size() > 0;
    }

    @Override
    public String getCallActiveInfo(Endpoint endpoint, Client client, VideoosEndpointState state) throws ExternalSystemException {
        if ( state.conferences == null ) {
            return null;
        }
        // Address of the first connection of the first conference, or null if any level of that
        // path is missing.
        return state.conferences.path(0).path("connections").path(0).path("address").asText(null);
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, VideoosEndpointState state) throws ExternalSystemException {
        try {
            // Always makes a live request and does not use the cached state.
            JsonNode response = sendCommand(endpoint, client, "/rest/audio/muted", HttpMethod.GET);
            if ( response == null ) {
                return false;
            } else {
                // A JSON true gives true; other node types follow Jackson's asBoolean conversion.
                return response.asBoolean();
            }
        }
        catch (ExternalSystemException e) {
            // Any failure is reported as unmuted instead of being thrown.
            return false;
        }
    }

    @Override
    public CallState getSystemDetails(Endpoint endpoint, Client client, VideoosEndpointState state) throws ExternalSystemException {
        try {
            JsonNode response = sendCommand(endpoint, client, "/rest/system", HttpMethod.GET);
            if (response == null) {
                return null;
            }
            CallState systemDetails = new CallState();
            if(response.has("model")) {
                systemDetails.setSystemModelName(response.get("model").asText());
            }
            if(response.has("softwareVersion")) {
                // The build is appended unless the version already contains it: "6.2.0" with build
                // "123" gives "6.2.0-123", while "6.2.0-123" with build "123" stays as it is.
                String softwareVersion = response.get("softwareVersion").asText("none");
                String build = response.path("build").asText(null);
                if ((build !=  null) && !softwareVersion.contains(build)) {
                    systemDetails.setSoftwareVersion(softwareVersion + "-" + build);
                }
                else {
                    systemDetails.setSoftwareVersion(softwareVersion);
                }
            }
            return systemDetails;
        }
        catch (ExternalSystemException e) {
            // A failed request gives null, the same as an empty reply.
            return null;
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient() ) {
            // The boolean itself is the JSON body (true or false).
            sendCommand(endpoint, client, "/rest/audio/muted", HttpMethod.POST, shouldMute);
        } catch (ExternalSystemException ex) {
            if ((ex.getCause() != null) && ClientErrorException.class.isAssignableFrom(ex.getCause().getClass())) {
                ClientErrorException ce = (ClientErrorException) ex.getCause();
                int httpStatus = ce.getResponse().getStatus();
                // A bad-request status gets a short mute-specific message; other statuses fall
                // through and are rethrown unchanged.
                VideoosStatus videoosStatus = VideoosStatus.fromHttpStatusCode(httpStatus);
                if (VideoosStatus.FAILED_BAD_REQUEST.equals(videoosStatus)) {
                    throw new ClientErrorException("Cannot mute/unmute.", httpStatus);
                }
            }
            throw ex;
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_VIDEOOS;
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ExternalSystemException {
        // Returns false without contacting the endpoint when shouldUpdateMeetings finds nothing to
        // change.
        if ( !shouldUpdateMeetings( endpoint, dialStyle, meetings ) ) {
            LOGGER.info("Meetings are the same as on the endpoint, no push required");
            return false;
        }

        boolean enableCalendarPush = (CalendarPushMode.ENABLED == endpoint.getCalendarPushMode());
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient() ) {
            VideoosCalendarConfig calendarConfig = new VideoosCalendarConfig();
            populateCalendarConfig(endpoint, calendarConfig, enableCalendarPush, false);

            // The config object itself is serialized as the request body.
            JsonNode response = sendCommand(endpoint, client, "/rest/config", HttpMethod.POST, calendarConfig);
            if (response != null && response.has("vars") && response.get("vars").isArray()) {
                boolean hasError = false;
                for (JsonNode var : response.get("vars")) {
                    // Each entry whose result is not NOERROR (case-insensitive) is logged, but the
                    // push still counts as done.
                    if (!var.get("result").asText("").equalsIgnoreCase("NOERROR")) {
                        LOGGER.error("Calendar config error, name: {}, requestedValue: {}, result: {}", var.get("name").asText(""),
                                     var.get("requestedValue").asText(""), var.get("result").asText(""));
                        hasError = true;
                    }
                }
                if (hasError) {
                    LOGGER.error("Calendar configuration problems, pushes may not work");
                }
            }
        } catch (UnknownHostException e) {
            LOGGER.error("Unable to determine this machine's IP address; {} pushes won't work.", getControlProtocol());
            // False reports that nothing was pushed because this machine's address could not be
            // found.
            return false;
        }
        catch (ProcessingException|WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
        // True even when single config entries reported errors; those appear only in the log.
        return true;
    }

    /**********************\
     |  Private functions  |
    \**********************/

    private ArrayList<String> getConferenceIds(Endpoint endpoint, Client client) throws ExternalSystemException {
        // Same GET as fetchEndpointState, but made fresh for the hang-up.
        JsonNode response = sendCommand(endpoint, client, "/rest/conferences", HttpMethod.GET);
        if ( (response != null) && response.isArray() ) {
            ArrayList<String> conferenceIds = new ArrayList<>();
            for (JsonNode conference : response) {
                if (conference.has("id")) {
                    // Conferences without an id are skipped.
                    conferenceIds.add( conference.get("id").asText() );
                }
            }
            // An empty list becomes null, so the caller needs only the null check.
            return conferenceIds.isEmpty() ? null : conferenceIds;
        }
        return null;
    }

    private <T> JsonNode sendCommand(Endpoint endpoint, Client client, String apiUrl, HttpMethod verb, T params) throws ExternalSystemException {
        try {
            // Unlike the Trio path, no filter or interceptor is registered; with null params the
            // body is Entity.json(null).
            return endpointTargetFactory.forEndpoint(client, endpoint)
                                        .path(apiUrl)
                                        .request()
                                        .method(verb.name(), Entity.json(params), JsonNode.class);
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Overload for requests without parameters; it passes null, which sends an empty JSON entity.
     */
    private <T> JsonNode sendCommand(Endpoint endpoint, Client client, String subPath, HttpMethod verb)
        throws ExternalSystemException {
        return sendCommand(endpoint, client, subPath, verb, null);
    }
}
