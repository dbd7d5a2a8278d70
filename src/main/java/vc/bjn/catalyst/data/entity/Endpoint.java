/*
 * Carries one endpoint's control and dialing details, read from a JSON file by the command runner.
 * SocketConnection connects using the control address, port and protocol. The bookings writer and
 * SignalingProtocol.getForEndpoint read the signaling protocol and the address style.
 */
package vc.bjn.catalyst.data.entity;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.enums.SipProxyMode;

/**
 * A room system that this service controls.
 */
public class Endpoint {

    private String id;
    /**
     * Shown in ExternalSystemResponseException messages to identify the endpoint.
     */
    private String name;
    /** The host name or IP address the endpoint is controlled at. */
    private String controlAddress;
    /** The control port; null means the control protocol's default port. */
    private Integer controlPort;
    /** "http" or "https"; null means http where the protocol's default port is 80, else https. */
    private String controlScheme;
    /** The username for the endpoint's control API; null sends no credentials. */
    private String controlUsername;
    private String controlPassword;
    /**
     * Decides which dispatcher runCommand uses, and which port SocketConnection dials when
     * controlPort is null.
     */
    private ControlProtocol controlProtocol;
    /** The signaling protocol to dial with; null lets the endpoint choose. */
    private SignalingProtocol signalingProtocol;
    /**
     * Either null or ENABLED, the only value CalendarPushMode has.
     */
    private CalendarPushMode calendarPushMode;
    /** Whether the endpoint is registered to this service's SIP proxy; null means not. */
    private SipProxyMode registerToSipProxy;
    /** How dial strings for this endpoint name the bridge; null means as a URI. */
    private DialStyle.AddressStyle addressStyle;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getControlAddress() {
        return controlAddress;
    }

    public void setControlAddress(final String controlAddress) {
        this.controlAddress = controlAddress;
    }

    /**
     * May be null, in which case SocketConnection asks the control protocol for its default port.
     */
    public Integer getControlPort() {
        return controlPort;
    }

    public void setControlPort(final Integer controlPort) {
        this.controlPort = controlPort;
    }

    public String getControlScheme() {
        return controlScheme;
    }

    public void setControlScheme(final String controlScheme) {
        this.controlScheme = controlScheme;
    }

    public String getControlUsername() {
        return controlUsername;
    }

    public void setControlUsername(final String controlUsername) {
        this.controlUsername = controlUsername;
    }

    public String getControlPassword() {
        return controlPassword;
    }

    public void setControlPassword(final String controlPassword) {
        this.controlPassword = controlPassword;
    }

    public ControlProtocol getControlProtocol() {
        return controlProtocol;
    }

    public void setControlProtocol(final ControlProtocol controlProtocol) {
        this.controlProtocol = controlProtocol;
    }

    /**
     * A null value here makes SignalingProtocol.getForEndpoint return its whenUnset value.
     */
    public SignalingProtocol getSignalingProtocol() {
        return signalingProtocol;
    }

    public void setSignalingProtocol(final SignalingProtocol signalingProtocol) {
        this.signalingProtocol = signalingProtocol;
    }

    public CalendarPushMode getCalendarPushMode() {
        return calendarPushMode;
    }

    public void setCalendarPushMode(final CalendarPushMode calendarPushMode) {
        this.calendarPushMode = calendarPushMode;
    }

    public SipProxyMode getRegisterToSipProxy() {
        return registerToSipProxy;
    }

    public void setRegisterToSipProxy(final SipProxyMode registerToSipProxy) {
        this.registerToSipProxy = registerToSipProxy;
    }

    /**
     * The bookings writer passes this to DialStringGenerator as it is, null included.
     */
    public DialStyle.AddressStyle getAddressStyle() {
        return addressStyle;
    }

    public void setAddressStyle(final DialStyle.AddressStyle addressStyle) {
        this.addressStyle = addressStyle;
    }
}
