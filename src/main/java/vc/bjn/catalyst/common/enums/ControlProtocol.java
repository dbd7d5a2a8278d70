package vc.bjn.catalyst.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vc.bjn.doc.annotations.DocComment;

/**
 * This enum represents the different ways Catalyst can take control of an Endpoint.
 *
 */
public enum ControlProtocol {
    @DocComment(value = "works on most Cisco and Tandberg endpoints, excluding CTS/TX/IX/DX")
    TANDBERG_HTTP(80),

    @DocComment(value = "works on HDX and VSX")
    POLYCOM_HTTP_HDX(80),

    @DocComment(value = "works on RealPresence Group series")
    POLYCOM_HTTP_REALPRESENCE(443),

    /**
     * This integration does not include a microphone mute/unmute capability.
     */
    @DocComment(value = "works on Trio")
    POLYCOM_HTTP_REALPRESENCE_TRIO(443),

    @DocComment(value = "works on RealPresence Debut")
    POLYCOM_HTTP_REALPRESENCE_DEBUT(443),

    @DocComment(value = "works on Studio X/G7500")
    POLYCOM_HTTP_VIDEOOS(443),

    @DocComment(value = "works on Room, Express, and Team")
    LIFESIZE_SSH(22),

    @DocComment(value = "works on Icon")
    LIFESIZE_HTTP_ICON(443),

    @DocComment(value = "requires Tely firmware 4.5 and a Tely Device API license")
    TELY_HTTP(8443),

    @DocComment(value = "integrates with custom implementations using a well-defined REST service")
    MESH(443),

    @DocComment(value = "requires StarLeaf Support to enable the Endpoint API Option for each Endpoint you want to use")
    STARLEAF_HTTP(23456),

    /**
     * This integration does not include a microphone mute/unmute capability.
     */
    @DocComment(value = "works on IX5000")
    CISCO_IX_SSH_SOAP(9501),

    @DocComment(value = "works on PCS-XG80")
    SONY_HTTP_PCSXG80(80),

    @DocComment(value = "works on VC800")
    YEALINK_HTTP_VC(443),

    @DocComment(value = "works on XT5000, v8.3.4.18 or later")
    RADVISION_TCP_SCOPIA(55003);

    /**
     * The default control port that Catalyst should use when communicating with this device.
     */
    private final int defaultControlPort;

    /**
     * Instantiates a new control protocol.
     *
     * @param defaultControlPort
     *            the port to use for control commands
     */
    private ControlProtocol(final int defaultControlPort) {
        // Several protocols share port 80 or 443. The value is only the per-protocol default.
        this.defaultControlPort = defaultControlPort;
    }

    /**
     * Gets the default port that Catalyst should use when communicating with this device.
     *
     * @return the default port
     */
    public int getDefaultControlPort() {
        return defaultControlPort;
    }

    /**
     * Gets the default capabilities.
     *
     * @return the default capabilities
     */
    public Set<EndpointCapability> getDefaultCapabilities() {
        // Starts from every capability and removes some, so a new EndpointCapability constant goes
        // to every protocol unless a case below removes it. Each call builds a fresh mutable set,
        // so callers may change it.
        HashSet<EndpointCapability> capabilities = new HashSet<>();
        capabilities.addAll(Arrays.asList(EndpointCapability.values()));
        // MESH and TANDBERG_HTTP keep the full set. Any protocol not named in a case, including
        // one added later, falls to default and loses calendar and pairing code push. Today that
        // is TELY_HTTP, STARLEAF_HTTP, SONY_HTTP_PCSXG80 and YEALINK_HTTP_VC.
        switch (this) {
        case MESH:
        case TANDBERG_HTTP:
            break;
        // These two keep calendar push but lose microphone mute.
        case CISCO_IX_SSH_SOAP:
        case POLYCOM_HTTP_REALPRESENCE_TRIO:
            capabilities.remove(EndpointCapability.MUTE_MICROPHONE);
            capabilities.remove(EndpointCapability.PAIRING_CODE_PUSH);
            break;
        case LIFESIZE_HTTP_ICON:
        case LIFESIZE_SSH:
        case RADVISION_TCP_SCOPIA:
        case POLYCOM_HTTP_HDX:
        case POLYCOM_HTTP_REALPRESENCE:
        case POLYCOM_HTTP_REALPRESENCE_DEBUT:
        case POLYCOM_HTTP_VIDEOOS:
            capabilities.remove(EndpointCapability.PAIRING_CODE_PUSH);
            break;
        default:
            capabilities.remove(EndpointCapability.CALENDAR_PUSH);
            capabilities.remove(EndpointCapability.PAIRING_CODE_PUSH);
        }
        return capabilities;
    }

    /**
     * Returns the subset of control protocols that supports the pairing code push capability
     * @return the list of control protocols that supports pairing code push
     */
    public static List<ControlProtocol> withPairingCodePush() {
        // Rebuilds every protocol's capability set on each call. The result follows declaration
        // order, which with the table above gives [TANDBERG_HTTP, MESH].
        List<ControlProtocol> list = new ArrayList<>();
        for (ControlProtocol controlProtcol : values()) {
            if (controlProtcol.getDefaultCapabilities().contains(EndpointCapability.PAIRING_CODE_PUSH)) {
                list.add(controlProtcol);
            }
        }

        return list;
    }
}
