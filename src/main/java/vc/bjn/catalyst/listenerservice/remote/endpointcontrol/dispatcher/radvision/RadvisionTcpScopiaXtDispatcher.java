/*
 * Controls a Scopia XT endpoint over a TCP socket with ASCII messages that end in a carriage
 * return. It can dial, hang up, read call and mute state, set mute, and write the management
 * server address that calendar push depends on. Each endpoint operation runs inside a session:
 * connect opens the socket and sends the protocol-initialization message, sendMessages sends each
 * request in turn and parses its reply, and disconnect sends the end-of-protocol message and
 * closes the socket. Operations that need several exchanges share one connection; single requests
 * open and close their own.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.LocalHostResolver;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemResponseException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.SocketConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractDispatcher;

@Component
@Profile("default")
public class RadvisionTcpScopiaXtDispatcher extends AbstractDispatcher
{
    /**
     * Used as the line argument of the dial request, and as both arguments of the hang-up request.
     */
    private static final String LINE_NUMBER = "1";
    private static final String CALL_TYPE_AUDIO_VIDEO = "8";
    /**
     * The dial request and the status response use different codes for the same protocol, so there
     * are separate DIAL_ and STATUS_ constants.
     */
    private static final String DIAL_SIP = "6";
    private static final String DIAL_H323 = "1";
    private static final String STATUS_SIP = "1";
    private static final String STATUS_H323 = "5";
    private static final String CALL_STATUS_IDLE = "02";
    private static final String MIC_MUTED = "1";
    private static final String MIC_UNMUTED = "0";
    /**
     * Ten '0' characters, appended as the last field of each management-configuration request.
     */
    private static final String RESERVED_10 = StringUtils.repeat('0', 10);

    private static final ScopiaMessage INITIALIZE_PROTOCOL = new ScopiaMessage(MessageTypes.Initialization.INIT_PROTOCOL, "F");
    private static final ScopiaMessage END_PROTOCOL = new ScopiaMessage(MessageTypes.Initialization.END_PROTOCOL);

    /**
     * Supplies the SocketConnection that each connect call configures and opens.
     */
    @Autowired
    private Provider<SocketConnection> socketConnectionProvider;

    /**
     * If this is unset or blank, pushMeetings falls back to the local host address.
     */
    @Value("${tcp.server.host:}")
    private String tcpServerHost;

    @Override
    public void dial(final Endpoint endpoint, final String dialString) throws ExternalSystemException
    {
        // The status check and the dial share one session, so the connection state read is the one
        // acted on.
        final SocketConnection connection = connect(endpoint);
        try
        {
            final ScopiaMessage callStatusRequest = new ScopiaMessage(MessageTypes.CallControl.GET_CONNECTION_STATUS);
            final ScopiaMessage callStatusResponse = sendMessage(endpoint, connection, callStatusRequest);
            // Nothing is sent when a call is already up, so dialing while in a call does nothing
            // and does not fail.
            if (!isCallActive(callStatusResponse))
            {
                final String signalingProtocol = getSignalingProtocol(endpoint,
                    callStatusResponse) == SignalingProtocol.SIP ? DIAL_SIP : DIAL_H323;
                final ScopiaMessage dialRequest = new ScopiaMessage(MessageTypes.CallControl.MAKE_A_CALL, LINE_NUMBER,
                    CALL_TYPE_AUDIO_VIDEO, signalingProtocol, dialString);
                sendMessages(endpoint, connection, dialRequest);
            }
        }
        finally
        {
            disconnect(connection);
        }
    }

    @Override
    public void hangUp(final Endpoint endpoint) throws ExternalSystemException
    {
        final ScopiaMessage hangUpRequest = new ScopiaMessage(MessageTypes.CallControl.DISCONNECT_A_CALL, LINE_NUMBER,
            LINE_NUMBER);
        sendMessage(endpoint, hangUpRequest);
    }

    @Override
    public CallState getCallState(final Endpoint endpoint) throws ExternalSystemException
    {
        final CallState callState = new CallState();

        final ScopiaMessage callStatusRequest = new ScopiaMessage(MessageTypes.CallControl.GET_CONNECTION_STATUS);
        final ScopiaMessage microphoneMuteStatusRequest = new ScopiaMessage(MessageTypes.ControlAndIndication.GET_MUTE);

        // Both requests go over one connection, and the responses come back in request order, so
        // index 0 is the status reply and index 1 is the mute reply.
        final List<ScopiaMessage> responses = sendMessages(endpoint, callStatusRequest, microphoneMuteStatusRequest);
        final ScopiaMessage callStatusResponse = responses.get(0);
        final ScopiaMessage microphoneMuteResponse = responses.get(1);

        callState.setCallActive(isCallActive(callStatusResponse));
        // Any mute reply other than exactly MIC_MUTED counts as unmuted.
        callState.setMicrophoneMuted(MIC_MUTED.equals(microphoneMuteResponse.getMessageData()));

        return callState;
    }

    @Override
    public void setMicrophoneMuted(final Endpoint endpoint, final boolean shouldMute) throws ExternalSystemException
    {
        final String desiredMuteState = shouldMute ? MIC_MUTED : MIC_UNMUTED;
        final ScopiaMessage muteRequest = new ScopiaMessage(MessageTypes.ControlAndIndication.SET_MUTE, desiredMuteState);
        sendMessage(endpoint, muteRequest);
    }

    @Override
    public boolean pushMeetings(final Endpoint endpoint, final DialStyle dialStyle, final List<Meeting> meetings, final boolean force)
        throws ExternalSystemException
    {
        final boolean enableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode();

        final String manualIpAddress = "0";
        final Collection<ScopiaMessage> requestMessages = new ArrayList<>();
        requestMessages.add(new ScopiaMessage(MessageTypes.RemoteAccessConfiguration.SET_SCOPIA_MANAGEMENT_CONFIGURATION, "G",
            manualIpAddress, serializeIpAddress(InetAddresses.fromInteger(0)), RESERVED_10));//clear service address
        final SocketConnection connection = connect(endpoint);
        try
        {
            if (enableCalendarPush)
            {
                InetAddress sleeperCellHostname;
                try
                {
                    // The configured host is tried first. If it is blank or cannot be resolved,
                    // the local host address is used instead, so push setup does not fail on a bad
                    // host name.
                    sleeperCellHostname = StringUtils.isNotBlank(tcpServerHost) ? InetAddress.getByName(tcpServerHost) : LocalHostResolver.getLocalHost();
                }
                catch (UnknownHostException e)
                {
                    sleeperCellHostname = LocalHostResolver.getLocalHost();
                }
                final String sleeperCellIpAddress = serializeIpAddress(sleeperCellHostname);
                requestMessages.add(
                    new ScopiaMessage(MessageTypes.RemoteAccessConfiguration.SET_SCOPIA_MANAGEMENT_CONFIGURATION, "G",
                        manualIpAddress, sleeperCellIpAddress, RESERVED_10));
            }

            sendMessages(endpoint, connection, requestMessages.toArray(new ScopiaMessage[0]));
        }
        finally
        {
            disconnect(connection);
        }

        // Returns true whenever no exception was thrown. The meeting list itself is not sent to
        // the endpoint.
        return true;
    }

    @Override
    public ControlProtocol getControlProtocol()
    {
        return ControlProtocol.RADVISION_TCP_SCOPIA;
    }

    /**
     * The connection status data must be at least three characters long. Character 0 holds the
     * signaling protocol and characters 1 to 2 hold the call status; any status other than "02"
     * counts as active.
     */
    private static boolean isCallActive(final ScopiaMessage connectionStatusResponse)
    {
        // characters 1-2 of the connection status hold the call status code
        final String callStatus = connectionStatusResponse.getMessageData().substring(1, 3);
        return !CALL_STATUS_IDLE.equals(callStatus);
    }

    /**
     * A protocol set on the endpoint always wins. Otherwise the first status character decides:
     * "1" gives SIP, and anything else, including "5", gives H.323.
     */
    private static SignalingProtocol getSignalingProtocol(final Endpoint endpoint, final ScopiaMessage callStatusResponse)
    {
        if (endpoint.getSignalingProtocol() != null)
        {
            //Allow overriding of the signaling protocol.
            return endpoint.getSignalingProtocol();
        }

        final String callStatusSignalingProtocol = callStatusResponse.getMessageData().substring(0, 1);
        final SignalingProtocol defaultSignalingProtocol;
        switch (callStatusSignalingProtocol)
        {
        case STATUS_SIP:
            defaultSignalingProtocol = SignalingProtocol.SIP;
            break;
        case STATUS_H323:
        default:
            defaultSignalingProtocol = SignalingProtocol.H323;
            break;
        }
        return defaultSignalingProtocol;
    }

    /**
     * Opens its own session for a single status request, then applies the same override and
     * decoding rules as dial.
     */
    public SignalingProtocol fetchSignalingProtocol(final Endpoint endpoint) throws ExternalSystemException
    {
        final ScopiaMessage callStatusMessage = new ScopiaMessage(MessageTypes.CallControl.GET_CONNECTION_STATUS);
        final ScopiaMessage callStatusResponse = sendMessage(endpoint, callStatusMessage);
        return getSignalingProtocol(endpoint, callStatusResponse);
    }

    private SocketConnection connect(final Endpoint endpoint) throws ExternalSystemResponseException
    {
        final SocketConnection connection = socketConnectionProvider.get();
        // The character set and the carriage-return terminator must be set before open and before
        // any call, because every message in the session depends on them.
        connection.setCharacterSet(StandardCharsets.US_ASCII);
        connection.setTerminator("\r".getBytes(StandardCharsets.US_ASCII));
        connection.open(endpoint);
        try
        {
            // If initialization is rejected, the socket is closed before the exception is
            // rethrown, so the caller never gets back a half-open connection. Failures from open
            // propagate without this cleanup.
            connection.call(INITIALIZE_PROTOCOL.serialize());
        }
        catch (final ExternalSystemResponseException e)
        {
            connection.close();
            throw e;
        }
        return connection;
    }

    /**
     * Tolerates null. An error reply to the end-of-protocol message is ignored, and the socket is
     * always closed in finally.
     */
    private void disconnect(final SocketConnection connection)
    {
        if (connection != null)
        {
            try
            {
                connection.call(END_PROTOCOL.serialize());
            }
            catch (ExternalSystemResponseException e)
            {}
            finally
            {
                connection.close();
            }
        }
    }

    private ScopiaMessage sendMessage(final Endpoint endpoint, final ScopiaMessage requestMessage) throws ExternalSystemException
    {
        return sendMessages(endpoint, requestMessage).get(0);
    }

    private ScopiaMessage sendMessage(final Endpoint endpoint, final SocketConnection connection, final ScopiaMessage requestMessage)
        throws ExternalSystemException
    {
        return sendMessages(endpoint, connection, requestMessage).get(0);
    }

    /**
     * Wraps the connection-taking overload in its own connect/disconnect session, so all the given
     * requests share one connection.
     */
    private List<ScopiaMessage> sendMessages(final Endpoint endpoint, final ScopiaMessage... requestMessages) throws ExternalSystemException
    {
        final SocketConnection connection = connect(endpoint);
        try
        {
            return sendMessages(endpoint, connection, requestMessages);
        }
        finally
        {
            disconnect(connection);
        }
    }

    /**
     * Requests are sent strictly one after another, and each response is appended at the index of
     * its request. The first error reply or unparsable reply stops the loop and throws, so later
     * requests are never sent.
     */
    private List<ScopiaMessage> sendMessages(final Endpoint endpoint, final SocketConnection connection, final ScopiaMessage... requestMessages)
        throws ExternalSystemResponseException
    {
        final List<ScopiaMessage> responseMessages = new ArrayList<>(requestMessages.length);
        for (final ScopiaMessage requestMessage : requestMessages)
        {
            final byte[] rawResponse = connection.call(requestMessage.serialize());
            try
            {
                final ScopiaMessage responseMessage = new ScopiaMessage(rawResponse);
                if (ScopiaException.isErrorMessage(responseMessage))
                {
                    throw ScopiaException.create(responseMessage);
                }
                else
                {
                    responseMessages.add(responseMessage);
                }
            }
            catch (final ParsingException e)
            {
                // The raw reply goes into the exception as base-16 text, because it could not be
                // parsed as a message.
                throw new ExternalSystemResponseException("Failed to parse response message", e, endpoint, requestMessage.toString(),
                    BaseEncoding.base16().encode(rawResponse));
            }
            catch (final ScopiaException e)
            {
                // An endpoint error reply becomes an ExternalSystemResponseException that names
                // the failed command family and subtype.
                throw new ExternalSystemResponseException("Scopia endpoint failed to execute AT command " + e.getRequestMessageFamily()
                    .getSerializedForm() + e.getRequestSubType(), e, endpoint, requestMessage.toString(), e.getErrorMessage().toString());
            }
        }

        return responseMessages;
    }

    static String serializeIpAddress(final InetAddress ipAddress)
    {
        final byte[] addressBytes = ipAddress.getAddress();
        final StringBuilder serialized = new StringBuilder();
        for (final byte addressByte : addressBytes)
        {
            if (serialized.length() > 0)
            {
                serialized.append('.');
            }
            serialized.append(StringUtils.leftPad(String.valueOf(addressByte & 0xFF), 3, '0'));
        }
        return serialized.toString();
    }
}
