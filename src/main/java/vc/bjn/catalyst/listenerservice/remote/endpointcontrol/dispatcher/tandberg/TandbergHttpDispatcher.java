/*
 * Drives an endpoint over HTTP: dialing, hanging up, muting, reporting call state and system
 * details, pushing calendar bookings and pushing a pairing code. Operations that must inspect the
 * endpoint first build a TandbergEndpointState by fetching the /Status document, falling back to
 * /status.xml, plus the /Configuration document when needed. They then pass that state to
 * TandbergCommands to read facts or build command documents. Command documents go out through
 * TandbergApiClient, while bookings are posted directly through the inherited
 * endpointTargetFactory. In pushMeetings and the state fetch, HTTP client failures are converted
 * to ExternalSystemException by the inherited transformHttpException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoBookingOptions;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro.CiscoMacroInstaller;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro.Macros;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.sip.CiscoSipRegistrarClient;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.zerotouch.CiscoZeroTouchPairingCodeClient;

/**
 * Active only under the default profile; all collaborators are field-injected, and each HTTP
 * client is created by endpointTargetFactory from the superclass.
 */
@Component
@Profile({"default"})
public class TandbergHttpDispatcher extends AbstractHttpDispatcher<TandbergEndpointState> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TandbergHttpDispatcher.class);

    @Autowired
    private TandbergCommands tandbergCommands;

    @Autowired
    private TandbergApiClient tandbergApiClient;

    @Autowired
    private CiscoBookingsDocumentFactory ciscoBookingsDocumentFactory;

    @Autowired
    private CiscoMacroInstaller macroInstaller;

    @Autowired
    private CiscoSipRegistrarClient sipRegistrarClient;

    @Autowired
    private CiscoZeroTouchPairingCodeClient zeroTouchPairingCodeClient;

    // Start buffer in seconds, since it is wrapped by Seconds.seconds, defaulting to 1500 when the
    // property is unset; it reaches the bookings factory inside CiscoBookingOptions.
    @Value("${dispatcher.tandberg.http.start_time_buffer:1500}")
    private int startBufferTime;

    // Fetches state with both flags false, so configuration is loaded only if the commands require
    // it. The dial is sent only when no call is active, so dialing during a call does nothing, and
    // try-with-resources closes the client after the send.
    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            TandbergEndpointState endpointState =
                    fetchEndpointState(endpoint, client, false, false);
            if (!tandbergCommands.isCallActive(endpointState)) {
                LOGGER.trace("not in a call, dialing...");
                Document command = tandbergCommands.dial(bridgeAddress, endpoint.getSignalingProtocol(), endpointState);
                tandbergApiClient.sendCommand(client, endpoint, command);
            } else {
                LOGGER.trace("in a call, skipping...");
            }
        }
    }

    // Fetches no state first; every disconnect document from tandbergCommands is handed to the API
    // client for parallel sending.
    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        List<Document> commands = tandbergCommands.disconnect();
        tandbergApiClient.sendCommandsParallel(endpoint, commands);
    }
    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, TandbergEndpointState endpointState)
            throws ListenerServiceException.ExternalSystemException {
        return tandbergCommands.isCallActive(endpointState);
    }

    // Returns the first usable identifier in a fixed order: a booking id only if it starts with
    // the relay prefix, then the callback number, then the remote number, else null.
    // StringUtils.hasText rejects null, empty and whitespace-only strings, so a callback number of
    // "  " falls through to the remote number.
    @Override
    public String getCallActiveInfo(Endpoint endpoint, Client client, TandbergEndpointState endpointState) {
        // try booking id first
        String bookingId = tandbergCommands.getBookingId(endpointState);
        if ((bookingId != null) && bookingId.startsWith("bluejeansrelay-"))
            return bookingId;

        // next try callback number
        String callbackNumber = tandbergCommands.getCallbackNumber(endpointState);
        if (StringUtils.hasText(callbackNumber))
            return callbackNumber;

        String remoteNumber = tandbergCommands.getRemoteNumber(endpointState);
        if (StringUtils.hasText(remoteNumber))
            return remoteNumber;

        return null;
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, TandbergEndpointState endpointState)
            throws ListenerServiceException.ExternalSystemException {
        return tandbergCommands.isMicrophoneMuted(endpointState);
    }

    @Override
    public CallState getSystemDetails(Endpoint endpoint, Client client, TandbergEndpointState endpointState)
            throws ListenerServiceException.ExternalSystemException {
        return tandbergCommands.getSystemDetails(endpointState);
    }

    // Mute documents are sent sequentially, unlike hangUp's parallel send, and no state is fetched
    // first.
    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        List<Document> commands = tandbergCommands.setMicrophoneMuted(shouldMute);
        tandbergApiClient.sendCommandsSequential(endpoint, commands);
    }

    // Returns false without pushing anything when force is false and a call is active; otherwise
    // posts the bookings, installs macros and checks SIP, then returns true. Passing
    // forCalendarPush as true makes the state fetch include configuration.
    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            TandbergEndpointState endpointState = fetchEndpointState(endpoint, client, true, false);
            if (!force) {
                // if in a call, skip pushing meetings
                if (isCallActive(endpoint, client, endpointState))
                    return false;
            }

            // booking options carrying the start time buffer
            CiscoBookingOptions bookingOptions = new CiscoBookingOptions(Seconds.seconds(startBufferTime));

            // the calendar entries to push
            Document bookings = this.ciscoBookingsDocumentFactory.createBookings(endpoint, dialStyle, meetings, bookingOptions);
            LOGGER.info("Pushing {} meetings to {}.", bookings.getDocumentElement().getChildNodes().getLength(), endpoint.getName());

            // Bookings are posted as text/xml to /bookingsputxml with a fixed User-Agent header;
            // the String response is not inspected, so only an HTTP error or transport failure
            // stops the push.
            endpointTargetFactory
                    .forEndpoint(client, endpoint)
                    .path("/bookingsputxml")
                    .request()
                    .header("User-Agent", "BJR Http User Agent (compatible; MSIE 5.5; Windows NT 5.0)")
                    .post(Entity.entity(bookings, MediaType.TEXT_XML_TYPE), String.class);

            // install up-to-date macros, if necessary
            this.macroInstaller.installMacro(client, Macros.GHOST_DANCE, endpoint, endpointState, dialStyle);
            // Runs after the first macro install with no catch between them, so an exception from
            // the first install skips this one and the SIP step.
            this.macroInstaller.installMacro(client, Macros.VIRGIN_MOON, endpoint, endpointState, dialStyle);

            // ensure SIP registration is configured correctly, if necessary
            this.sipRegistrarClient.configureSipProxyIfNecessary(endpoint, endpointState);
        } catch (WebApplicationException | ProcessingException ex) {
            // Only HTTP-layer exceptions are converted here; by the time this runs,
            // try-with-resources has already closed the client.
            throw transformHttpException(ex, endpoint);
        }
        return true;
    }

    // Passing the zero-touch flag forces the configuration fetch, so the pairing code client
    // receives both status and configuration.
    @Override
    public void pushPairingCode(Endpoint endpoint, String code) throws ListenerServiceException.ExternalSystemException {
        try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
            TandbergEndpointState endpointState = fetchEndpointState(endpoint, client, false, true);
            zeroTouchPairingCodeClient.pushPairingCode(endpoint, endpointState, code);
        }
    }

    // Always fetches status; configuration is added when the commands say the status requires it,
    // when OBTP requires SIP registration, or when either push flag is set, and otherwise stays
    // null. A BadRequestException rethrown from the fallback check is itself a
    // WebApplicationException, so the outer catch still converts it.
    private TandbergEndpointState fetchEndpointState(Endpoint endpoint, Client client, boolean forCalendarPush, boolean forZeroTouchPairingCodePush) throws ListenerServiceException.ExternalSystemException {
        try {
            TandbergEndpointState endpointState = new TandbergEndpointState();
            try {
                endpointState.status = this.tandbergApiClient.fetchState(client, endpoint, "/Status");
            } catch (BadRequestException ex) {
                // fall back to status.xml when /Status returns an empty response
                if ((ex.getCause() instanceof SAXParseException) && "Premature end of file.".equals(ex.getCause().getMessage())) {
                    // Only the exact parse error an empty body produces triggers this fallback;
                    // any other bad request is rethrown unchanged.
                    endpointState.status = endpointTargetFactory
                            .forEndpoint(client, endpoint)
                            .path("/status.xml")
                            .request()
                            .get(Document.class);
                } else throw ex;
            }
            // Status must be loaded before this check because both TandbergCommands predicates
            // inspect endpointState.
            if (this.tandbergCommands.doesEndpointStatusRequireConfiguration(endpointState) ||
                    forCalendarPush ||
                    this.tandbergCommands.doesObtpRequireSipRegistration(endpointState) ||
                    forZeroTouchPairingCodePush) {
                endpointState.configuration = this.tandbergApiClient.fetchState(client, endpoint, "/Configuration");
            }
            return endpointState;
        } catch (WebApplicationException | ProcessingException ex) {
            throw transformHttpException(ex, endpoint);
        }
    }

    // Interface entry point with both push flags false, so configuration is fetched only when the
    // commands require it.
    @Override
    public TandbergEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
        return fetchEndpointState(endpoint, client, false, false);
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.TANDBERG_HTTP;
    }

}
