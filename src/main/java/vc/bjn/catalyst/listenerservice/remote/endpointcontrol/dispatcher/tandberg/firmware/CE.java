/*
 * Adapts the command and query set inherited from TC_TE to documents whose Status element carries
 * a numeric apiVersion attribute instead of a namespace. Every XPath query here drops the t:
 * prefix used by F and TC_TE, so the queries match unqualified element names. The commands cover
 * macros, the HTTP client allow list, trusted certificate authorities, SIP settings and user
 * interface text. Each is built from an xCommand or xConfiguration path plus parameters or a body.
 * Mute, unmute, dial and the mute-state flag come unchanged from TC_TE and F.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import org.w3c.dom.Element;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandBuilder;

public class CE extends TC_TE {
    @Override
    public boolean isSupportedVersion(Element statusEl) {
        // A missing or non-numeric apiVersion makes parseInt throw, and the catch turns that into
        // a rejection; for example "4" and "7" are accepted, "3" is rejected, and "4.1" throws and
        // is rejected.
        try {
            int apiVersion = Integer.parseInt(statusEl.getAttribute("apiVersion"));
            return apiVersion >= 4;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    @Override
    public TandbergCommandBuilder disconnect() {
        // Sends Call Disconnect, where TC_TE sends Call DisconnectAll.
        return TandbergCommandBuilder.xCommand("Call", "Disconnect");
    }

    @Override
    public String isCallActive() {
        // Any Call element under Status counts as an active call; unlike F, there is no filter on
        // a status attribute.
        return "/Status/Call";
    }

    @Override
    public String isMicrophoneMuted() {
        // Matches the Microphones element only while its Mute text is On, so an empty result means
        // unmuted.
        return "/Status/Audio/Microphones[Mute/text() = 'On']";
    }

    @Override
    public String getProductId() {
        return "/Status/SystemUnit/ProductId/text()";
    }

    @Override
    public String getSoftwareVersion() {
        return "/Status/SystemUnit/Software/Version/text()";
    }

    @Override
    public String getSoftwareReleaseDate() {
        return "/Status/SystemUnit/Software/ReleaseDate/text()";
    }

    @Override
    public String getBookingId() {
        // BookingId is read from Conference/Call, whereas F and TC_TE read it from
        // Conference/Site.
        return "/Status/Conference/Call/BookingId/text()";
    }

    @Override
    public String getCallbackNumber() {
        return "/Status/Call/CallbackNumber/text()";
    }

    @Override
    public String getRemoteNumber() {
        return "/Status/Call/RemoteNumber/text()";
    }

    @Override
    public TandbergCommandBuilder removeMacro(String name) {
        return TandbergCommandBuilder.xCommand("Macros", "Macro", "Remove")
                .parameter("Name", name);
    }

    @Override
    public TandbergCommandBuilder listMacros() {
        return TandbergCommandBuilder.xCommand("Macros", "Macro", "Get");
    }

    @Override
    public TandbergCommandBuilder addHttpClientAllowedHostname(String allowedHostnamePattern) {
        return TandbergCommandBuilder.xCommand("HttpClient", "Allow", "Hostname", "Add")
                .parameter("Expression", allowedHostnamePattern);
    }

    @Override
    public TandbergCommandBuilder getHttpClientAllowedHostnames() {
        return TandbergCommandBuilder.xCommand("HttpClient", "Allow", "Hostname", "List");
    }

    @Override
    public TandbergCommandBuilder setMacroActive(String name, boolean shouldBeActive) {
        // The boolean picks the final path segment: true gives Macros Macro Activate and false
        // gives Macros Macro Deactivate; the name is sent as a parameter in both cases.
        return TandbergCommandBuilder.xCommand("Macros", "Macro")
                .path(shouldBeActive ? "Activate" : "Deactivate")
                .parameter("Name", name);
    }

    @Override
    public TandbergCommandBuilder setMacroName(String oldName, String newName) {
        return TandbergCommandBuilder.xCommand("Macros", "Macro", "Rename")
                .parameter("Overwrite", "True")
                .parameter("Name", oldName)
                .parameter("NewName", newName);
    }

    @Override
    public TandbergCommandBuilder createOrUpdateMacroScript(String name, String scriptBody) {
        // Overwrite is always True, so one call serves both create and update. The script travels
        // as the command body rather than as a parameter, and Transpile is always False.
        return TandbergCommandBuilder.xCommand("Macros", "Macro", "Save")
                .parameter("Overwrite", "True")
                .parameter("Transpile", "False")
                .parameter("Name", name)
                .body(scriptBody);
    }

    @Override
    public TandbergCommandBuilder setHttpClientEnabled(boolean shouldBeEnabled) {
        // Unlike the macro methods, this is an xConfiguration setting, with Mode On or Off taken
        // from the boolean.
        return TandbergCommandBuilder.xConfiguration("HttpClient")
                .parameter("Mode", shouldBeEnabled ? "On" : "Off");
    }

    @Override
    public TandbergCommandBuilder restartMacroRuntime() {
        return TandbergCommandBuilder.xCommand("Macros", "Runtime", "Restart");
    }

    @Override
    public TandbergCommandBuilder listTrustedRootCertificateAuthorities() {
        return TandbergCommandBuilder.xCommand("Security", "Certificates", "CA", "Show");
    }

    @Override
    public TandbergCommandBuilder addTrustedRootCertificateAuthority(String pemCertificateContents) {
        // The PEM text is sent as the command body, with no parameters added.
        return TandbergCommandBuilder.xCommand("Security", "Certificates", "CA", "Add")
                .body(pemCertificateContents);
    }

    @Override
    public TandbergCommandBuilder setSipUsername(String username) {
        return TandbergCommandBuilder.xConfiguration("SIP", "Authentication")
                .parameter("UserName", username);
    }

    @Override
    public TandbergCommandBuilder setSipPassword(String password) {
        return TandbergCommandBuilder.xConfiguration("SIP", "Authentication")
                .parameter("Password", password);
    }

    @Override
    public TandbergCommandBuilder setSipProxyHost(int proxyIndex, String proxyHost) {
        // The range is checked before any builder is made, so indices outside 1 to 4 throw; for
        // example, index 2 builds SIP Proxy 2 with Address set to proxyHost.
        if (proxyIndex < 1 || proxyIndex > 4) {
            throw new IllegalArgumentException("proxyIndex out of range: " + proxyIndex + " is not in the range [1,4]");
        }

        return TandbergCommandBuilder.xConfiguration("SIP", "Proxy")
                .path(proxyIndex)
                .parameter("Address", proxyHost);
    }

    @Override
    public TandbergCommandBuilder setSipUri(String sipUri) {
        return TandbergCommandBuilder.xConfiguration("SIP")
                .parameter("URI", sipUri);
    }

    @Override
    public String getCustomHomeScreenText() {
        // Unlike the status queries, these configuration paths end at the element rather than at
        // text(), so the caller gets the node itself.
        return "/Configuration/UserInterface/CustomMessage";
    }

    @Override
    public String getCustomScreenSaverText() {
        return "/Configuration/UserInterface/OSD/HalfwakeMessage";
    }

    @Override
    public TandbergCommandBuilder setCustomHomeScreenText(String customText) {
        return TandbergCommandBuilder.xConfiguration("UserInterface")
                .parameter("CustomMessage", customText);
    }

    @Override
    public TandbergCommandBuilder setCustomScreenSaverText(String customText) {
        // Pairs with getCustomScreenSaverText: the text goes to the HalfwakeMessage parameter
        // under UserInterface OSD.
        return TandbergCommandBuilder.xConfiguration("UserInterface", "OSD")
                .parameter("HalfwakeMessage", customText);
    }
}
