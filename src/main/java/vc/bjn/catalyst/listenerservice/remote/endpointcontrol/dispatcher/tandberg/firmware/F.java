/*
 * Implements CUIL for the firmware identified by the first namespace it checks, and serves as the
 * base class that TC_TE and CE override. Queries are XPath strings whose elements carry a t:
 * prefix, so the caller must bind that prefix to the document's namespace before evaluating them.
 * Muting changes configuration rather than issuing a command, which is why the mute query reads
 * the Configuration document. Macro, HTTP client, certificate and custom text methods return null
 * here.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder;

public class F implements CUIL {
    /**
     * Only SIP and H323 are mapped, so any other SignalingProtocol value makes get return null for
     * the Protocol parameter in dial.
     */
    private static final Map<SignalingProtocol, String> SIGNALING_PROTOCOLS = ImmutableMap.of(
            SignalingProtocol.SIP, "SIP",
            SignalingProtocol.H323, "H323");

    /**
     * Splits at dots that follow a word character and at the empty position between a lowercase
     * letter and a digit; for example, tc7.3.6 splits into tc, 7, 3 and 6, while an uppercase TC7
     * is not split before the digit.
     */
    protected static final Pattern VERSION_SPLIT = Pattern.compile("(?:\\b\\.|(?<=[a-z])(?=\\d))+");

    @Override
    public boolean isSupportedVersion(Element statusEl) {
        // The namespace is compared exactly, so a document in TC_TE's namespace, or one with no
        // xmlns attribute, is rejected; this is how F and TC_TE tell their documents apart.
        String namespace = statusEl.getAttribute("xmlns");
        return "http://www.tandberg.no/XML/CUIL/1.0".equals(namespace);
    }

    @Override
    public TandbergCommandBuilder disconnect() {
        return TandbergCommandBuilder.xCommand("ConferenceDisconnect");
    }

    @Override
    public final TandbergCommandBuilder dial(String address, SignalingProtocol signalingProtocol) {
        // Because the method is final, every subclass dials with the same Dial command, and Number
        // and Protocol are always both sent.
        return TandbergCommandBuilder.xCommand("Dial")
                .parameter("Number", address)
                .parameter("Protocol", SIGNALING_PROTOCOLS.get(signalingProtocol));
    }

    @Override
    public TandbergCommandBuilder mute() {
        // Muting sets the Microphones Mode configuration to Off and unmuting sets it to On, which
        // is the same value isMicrophoneMuted tests.
        return TandbergCommandBuilder.xConfiguration("Audio", "Microphones").parameter("Mode", "Off");
    }

    @Override
    public TandbergCommandBuilder unmute() {
        return TandbergCommandBuilder.xConfiguration("Audio", "Microphones").parameter("Mode", "On");
    }

    @Override
    public final TandbergCommandBuilder setMicrophoneMuted(boolean shouldMute) {
        // The method is final, but it calls the overridable mute and unmute, so TC_TE's
        // command-based versions take effect through it.
        return shouldMute ? mute() : unmute();
    }

    @Override
    public String isCallActive() {
        // A call counts as active only when a Call element has a status attribute other than
        // Disconnected; a Call element with no status attribute does not match.
        return "/t:Status/t:Call[@status != 'Disconnected']";
    }

    @Override
    public String isMicrophoneMuted() {
        // Reads the Configuration document, not Status, which is why
        // endpointStatusContainsMicrophoneMuteState returns false here.
        return "/t:Configuration/t:Audio/t:Microphones[t:Mode/text() = 'Off']";
    }

    @Override
    public String getProductId() {
        return "/t:Status/t:SystemUnit/t:ProductId/text()";
    }

    @Override
    public String getSoftwareVersion() {
        return "/t:Status/t:SystemUnit/t:Software/t:Version/text()";
    }

    @Override
    public String getSoftwareReleaseDate() {
        return "/t:Status/t:SystemUnit/t:Software/t:ReleaseDate/text()";
    }

    @Override
    public String getBookingId() {
        return "/t:Status/t:Conference/t:Site/t:BookingId/text()";
    }

    @Override
    public String getCallbackNumber() {
        return "/t:Status/t:Call/t:CallbackNumber/text()";
    }

    @Override
    public String getRemoteNumber() {
        return "/t:Status/t:Call/t:RemoteNumber/text()";
    }

    @Override
    public boolean endpointStatusContainsMicrophoneMuteState() {
        return false;
    }

    /* This firmware cannot process the following commands.
     * They return null so that calling them fails immediately.
     */
    @Override
    public TandbergCommandBuilder removeMacro(String name) {
        return null;
    }

    @Override
    public TandbergCommandBuilder listMacros() {
        return null;
    }

    @Override
    public TandbergCommandBuilder addHttpClientAllowedHostname(String allowedHostnamePattern) {
        return null;
    }

    @Override
    public TandbergCommandBuilder getHttpClientAllowedHostnames() {
        return null;
    }

    @Override
    public TandbergCommandBuilder setMacroActive(String name, boolean shouldBeActive) {
        return null;
    }

    @Override
    public TandbergCommandBuilder setMacroName(String oldName, String newName) {
        return null;
    }

    @Override
    public TandbergCommandBuilder createOrUpdateMacroScript(String name, String scriptBody) {
        return null;
    }

    @Override
    public TandbergCommandBuilder setHttpClientEnabled(boolean shouldBeEnabled) {
        return null;
    }

    @Override
    public TandbergCommandBuilder restartMacroRuntime() {
        return null;
    }

    @Override
    public TandbergCommandBuilder listTrustedRootCertificateAuthorities() {
        return null;
    }

    @Override
    public TandbergCommandBuilder addTrustedRootCertificateAuthority(String pemCertificateContents) {
        return null;
    }

    @Override
    public boolean obtpRequiresSipRegistration() {
        // Neither TC_TE nor CE overrides this, so all three classes report that no SIP
        // registration check is needed before dialing.
        return false;
    }

    @Override
    public TandbergCommandBuilder setSipUsername(String username) {
        return TandbergCommandBuilder.xConfiguration("SIP", "Authentication")
                .parameter("Username", username);
    }

    @Override
    public TandbergCommandBuilder setSipPassword(String password) {
        return TandbergCommandBuilder.xConfiguration("SIP", "Authentication")
                .parameter("Password", password);
    }

    @Override
    public TandbergCommandBuilder setSipProxyHost(int proxyIndex, String proxyHost) {
        // Index 1 is handled before the range check because this firmware has a single SIP Server
        // address. Indices 2 to 4 pass the check and return null as unsupported, and 0 or 5 throw.
        if (proxyIndex == 1) {
            return TandbergCommandBuilder.xConfiguration("SIP", "Server")
                    .parameter("Address", proxyHost);
        }
        if (proxyIndex < 1 || proxyIndex > 4) {
            throw new IllegalArgumentException("proxyIndex out of range: " + proxyIndex + " is not in the range [1,4]");
        }
        return null;
    }

    @Override
    public TandbergCommandBuilder setSipUri(String sipUri) {
        // The URI is cut to at most 60 characters before sending; for example, a 75-character URI
        // sends its first 60, and a null URI stays null.
        return TandbergCommandBuilder.xConfiguration("SIP", "ReplyTo")
                .parameter("URI", StringUtils.truncate(sipUri, 60));
    }

    @Override
    public String getCustomHomeScreenText() {
        return null;
    }

    @Override
    public String getCustomScreenSaverText() {
        return null;
    }

    @Override
    public TandbergCommandBuilder setCustomHomeScreenText(String customText) {
        return null;
    }

    @Override
    public TandbergCommandBuilder setCustomScreenSaverText(String customText) {
        return null;
    }

}
