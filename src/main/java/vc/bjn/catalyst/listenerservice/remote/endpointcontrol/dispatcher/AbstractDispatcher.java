/*
 * Defines what every protocol-specific endpoint dispatcher offers. Dialing, hanging up, reading
 * call state and muting are abstract. Joining a meeting is built on dial: the meeting is first
 * turned into a dial string by the injected DialStringGenerator. Calendar and pairing-code pushes
 * are optional; subclasses that support them override the defaults, and the rest throw with a
 * message naming the protocol and the missing EndpointCapability.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.EndpointCapability;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;

/**
 * Controls the endpoints of one control protocol. Operations that the protocol lacks refuse with
 * UnsupportedOperationException.
 */
public abstract class AbstractDispatcher {

    /**
     * Field-injected by Spring after construction; dialAndJoin depends on it being set.
     */
    @Autowired
    protected DialStringGenerator dialStringGenerator;

    /**
     * Within this class it is used only to name the protocol in the message built by unsupported.
     */
    public abstract ControlProtocol getControlProtocol();

    public abstract void dial(Endpoint endpoint, String bridgeAddress) throws ExternalSystemException;

    /**
     * Dials the meeting's dial string on the bridge.
     */
    public void dialAndJoin(final Endpoint endpoint, final String bridgeAddress, final Meeting meeting, final DialStyle dialStyle)
            throws ExternalSystemException {
        // The second argument to dial receives the whole dial string from getDialString, which may
        // already end in "@" plus the bridge address or be the meeting's own dial string.
        dial(endpoint, dialStringGenerator.getDialString(bridgeAddress, meeting, dialStyle, endpoint.getAddressStyle()));
    }

    public abstract void hangUp(Endpoint endpoint) throws ExternalSystemException;

    public abstract CallState getCallState(Endpoint endpoint) throws ExternalSystemException;

    public abstract void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ExternalSystemException;

    /**
     * Pushes the meetings to the endpoint's calendar; false when nothing was pushed.
     */
    public boolean pushMeetings(final Endpoint endpoint, final DialStyle dialStyle, final List<Meeting> meetings, final boolean force)
            throws ExternalSystemException {
        throw unsupported(EndpointCapability.CALENDAR_PUSH);
    }

    public void pushPairingCode(final Endpoint endpoint, final String code) throws ExternalSystemException {
        throw unsupported(EndpointCapability.PAIRING_CODE_PUSH);
    }

    private UnsupportedOperationException unsupported(final EndpointCapability capability) {
        // Built and returned rather than thrown here, so callers write "throw unsupported(...)"
        // and the compiler sees that those methods never return normally.
        return new UnsupportedOperationException(getControlProtocol() + " endpoints do not support " + capability);
    }
}
