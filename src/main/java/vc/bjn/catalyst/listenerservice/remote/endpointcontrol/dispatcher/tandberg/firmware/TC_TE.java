/*
 * Overrides F for firmware whose Status element declares a different CUIL namespace, and is itself
 * extended by CE. Microphone mute becomes an xCommand whose state is reported under Status, so the
 * mute query and endpointStatusContainsMicrophoneMuteState both point at the Status document. SIP
 * credentials, proxies and URI are written under SIP Profile 1 rather than under F's flat SIP
 * paths.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import org.w3c.dom.Element;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder;

public class TC_TE extends F {
    @Override
    public boolean isSupportedVersion(Element statusEl) {
        String namespace = statusEl.getAttribute("xmlns");
        return "http://www.tandberg.com/XML/CUIL/2.0".equals(namespace);
    }

    @Override
    public TandbergCommandBuilder disconnect() {
        // Disconnects every call, where F sends ConferenceDisconnect.
        return TandbergCommandBuilder.xCommand("Call", "DisconnectAll");
    }

    @Override
    public TandbergCommandBuilder mute() {
        // These replace F's configuration change; because F.setMicrophoneMuted calls mute and
        // unmute, it sends these commands for this class and for CE.
        return TandbergCommandBuilder.xCommand("Audio", "Microphones", "Mute");
    }

    @Override
    public TandbergCommandBuilder unmute() {
        return TandbergCommandBuilder.xCommand("Audio", "Microphones", "Unmute");
    }

    @Override
    public String isCallActive() {
        // Any Call element counts as active; the status attribute test that F applies is dropped.
        return "/t:Status/t:Call";
    }

    @Override
    public String isMicrophoneMuted() {
        return "/t:Status/t:Audio/t:Microphones[t:Mute/text() = 'On']";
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
    public TandbergCommandBuilder setSipUsername(String username) {
        // Both the profile and the authentication entry are fixed at index 1, giving SIP Profile 1
        // Authentication 1 with the LoginName parameter.
        return TandbergCommandBuilder.xConfiguration("SIP", "Profile")
                .path(1)
                .path("Authentication")
                .path(1)
                .parameter("LoginName", username);
    }

    @Override
    public TandbergCommandBuilder setSipPassword(String password) {
        return TandbergCommandBuilder.xConfiguration("SIP", "Profile")
                .path(1)
                .path("Authentication")
                .path(1)
                .parameter("Password", password);
    }

    @Override
    public TandbergCommandBuilder setSipProxyHost(int proxyIndex, String proxyHost) {
        // Unlike F, every index from 1 to 4 produces a command; for example, index 3 builds SIP
        // Profile 1 Proxy 3 with Address set to proxyHost, and 0 or 5 throw before anything is
        // built.
        if (proxyIndex < 1 || proxyIndex > 4) {
            throw new IllegalArgumentException("proxyIndex out of range: " + proxyIndex + " is not in the range [1,4]");
        }

        return TandbergCommandBuilder.xConfiguration("SIP", "Profile")
                .path(1)
                .path("Proxy")
                .path(proxyIndex)
                .parameter("Address", proxyHost);
    }

    @Override
    public TandbergCommandBuilder setSipUri(String sipUri) {
        // The URI is sent untruncated, unlike F's 60-character limit.
        return TandbergCommandBuilder.xConfiguration("SIP", "Profile")
                .path(1)
                .parameter("URI", sipUri);
    }

    @Override
    public boolean endpointStatusContainsMicrophoneMuteState() {
        return true;
    }
}
