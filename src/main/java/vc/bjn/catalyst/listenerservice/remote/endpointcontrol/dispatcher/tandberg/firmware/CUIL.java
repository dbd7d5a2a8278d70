/*
 * Defines one contract per firmware family for talking to an endpoint, with two kinds of result.
 * Query methods return XPath expressions that a caller evaluates against a Status or Configuration
 * document fetched from the endpoint. Command methods return a TandbergCommandBuilder describing
 * an xCommand or xConfiguration to send. isSupportedVersion inspects the Status element, so a
 * caller can pick the implementation whose other methods fit that document. A feature the firmware
 * lacks is signalled by a null return rather than an exception, as F does for macros, the HTTP
 * client and certificates.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder;

/**
 * F implements this directly, TC_TE extends F, and CE extends TC_TE, each overriding only what its
 * firmware changes. F declares dial and setMicrophoneMuted final, so those two build their
 * commands the same way in all three classes.
 */
public interface CUIL {
    /**
     * Determines whether the provided document was built by supported firmware.
     *
     * @param statusEl the document's Status element
     * @return true if the document is supported by this implementation.
     */
    boolean isSupportedVersion(Element statusEl);

    /** Hangup the call. */
    TandbergCommandBuilder disconnect();

    /** Dial the provided SIP or H.323 address. */
    TandbergCommandBuilder dial(String address, SignalingProtocol signalingProtocol);

    /** Mute the microphone. */
    TandbergCommandBuilder mute();

    /** Unmute the microphone. */
    TandbergCommandBuilder unmute();

    /** Set microphone mute state. */
    TandbergCommandBuilder setMicrophoneMuted(boolean shouldMute);

    /** Query to see if a call is active. */
    String isCallActive();

    /** Query to see if the microphone is muted. */
    String isMicrophoneMuted();

    /** Query to get the product identifier. */
    String getProductId();

    /** Query to get the software version. */
    String getSoftwareVersion();

    /** Query to get the software release date. */
    String getSoftwareReleaseDate();

    /** Query to get the booking identifier. */
    String getBookingId();

    /** Query to get the call back number. */
    String getCallbackNumber();

    /** Query to get the remote number. */
    String getRemoteNumber();

    /**
     * Tells which document isMicrophoneMuted should be evaluated against. F returns false, and its
     * query reads the Configuration document. TC_TE and CE return true, and their queries read
     * Status/Audio/Microphones.
     */
    boolean endpointStatusContainsMicrophoneMuteState();

    /** Generate command to remove a macro with the provided name. */
    TandbergCommandBuilder removeMacro(String name);

    /** Generate command to list all macros. */
    TandbergCommandBuilder listMacros();

    /** Generate command to add an allowed HTTP hostname pattern. */
    TandbergCommandBuilder addHttpClientAllowedHostname(String allowedHostnamePattern);

    /** Generate command to get the allowed HTTP hostname patterns. */
    TandbergCommandBuilder getHttpClientAllowedHostnames();

    /** Generate command to activate or deactivate a macro. */
    TandbergCommandBuilder setMacroActive(String name, boolean shouldBeActive);

    /** Generate command to change a macro's name. */
    TandbergCommandBuilder setMacroName(String oldName, String newName);

    /** Generate command to create or update a macro's script. */
    TandbergCommandBuilder createOrUpdateMacroScript(String name, String scriptBody);

    /** Generate command to enable or disable the HTTP client. */
    TandbergCommandBuilder setHttpClientEnabled(boolean shouldBeEnabled);

    /** Generate command to stop and restart the macro runtime. */
    TandbergCommandBuilder restartMacroRuntime();

    /** Generate command to get list of trusted certificate authorities. */
    TandbergCommandBuilder listTrustedRootCertificateAuthorities();

    /** Generate command to add a trusted certificate authority. */
    TandbergCommandBuilder addTrustedRootCertificateAuthority(String pemCertificateContents);

    /** Returns true if SIP registration must be confirmed before requesting a dial. */
    boolean obtpRequiresSipRegistration();

    /** Generate command to set the SIP username. */
    TandbergCommandBuilder setSipUsername(String username);

    /** Generate command to set the SIP password. */
    TandbergCommandBuilder setSipPassword(String password);

    /** Set the SIP proxy address for the given proxy index (1 to 4 inclusive). Not all endpoints
     * support every index.
     */
    TandbergCommandBuilder setSipProxyHost(int proxyIndex, String proxyHost);

    /** Set the SIP URI. */
    TandbergCommandBuilder setSipUri(String sipUri);

    /** Query to get the custom home screen text, or null if unsupported. */
    String getCustomHomeScreenText();

    /** Query to get the custom screen saver text, or null if unsupported. */
    String getCustomScreenSaverText();

    /** Generate command to set the custom home screen text, or null if unsupported. */
    TandbergCommandBuilder setCustomHomeScreenText(String customText);

    /** Generate command to set the custom screen saver text, or null if unsupported. */
    TandbergCommandBuilder setCustomScreenSaverText(String customText);
}
