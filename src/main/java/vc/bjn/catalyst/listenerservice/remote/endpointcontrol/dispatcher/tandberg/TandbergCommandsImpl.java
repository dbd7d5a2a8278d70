/*
 * Turns endpoint actions into XML command documents and answers questions about an endpoint from
 * its fetched XML status and configuration. Each command method wraps one CUIL call in an
 * anonymous CommandBuilderCallback. It hands that callback to the inherited buildCommand together
 * with the endpoint state, or to buildAllVersionsOfCommand with no state, which returns a list of
 * documents. Each query method asks the CUIL returned by getCUILImplementation for an XPath string
 * and runs it with XmlUtils against endpointState.status or endpointState.configuration. Nothing
 * is sent from here; callers such as the HTTP dispatcher deliver the documents and supply the
 * state.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.CUIL;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * Active only under the default Spring profile; the CUIL lookup and the two command-building
 * helpers all come from TandbergCommandsHelper.
 */
@Component
@Profile({"default"})
public class TandbergCommandsImpl extends TandbergCommandsHelper implements TandbergCommands {
    // No endpoint state is passed in, so buildAllVersionsOfCommand is used and the caller gets a
    // list of documents rather than one; the dispatcher's hangUp sends that whole list in
    // parallel.
    @Override
    public List<Document> disconnect() {
        return buildAllVersionsOfCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.disconnect();
            }
        });
    }

    // The final parameters are captured by the anonymous callback, and the CUIL picked for
    // endpointState builds the dial document for that address and signaling protocol.
    @Override
    public Document dial(final String address, final SignalingProtocol signalingProtocol, final TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.dial(address, signalingProtocol);
            }
        }, endpointState);
    }

    // Like disconnect, this takes no state and returns a list; the dispatcher sends these one
    // after another rather than in parallel.
    @Override
    public List<Document> setMicrophoneMuted(final boolean shouldMute) {
        return buildAllVersionsOfCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.setMicrophoneMuted(shouldMute);
            }
        });
    }

    // A call counts as active when the CUIL's XPath matches at least one node in the status
    // document; an empty match means no call.
    @Override
    public boolean isCallActive(TandbergEndpointState endpointState) {
        String xpathQuery = getCUILImplementation(endpointState).isCallActive();
        return !XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true).isEmpty();
    }

    // The CUIL decides where mute state lives: the status document when
    // endpointStatusContainsMicrophoneMuteState is true, otherwise the configuration document,
    // which must already be in the state for that branch to have anything to search. Muted means
    // the XPath matched any node.
    @Override
    public boolean isMicrophoneMuted(TandbergEndpointState endpointState) {
        CUIL cuil = getCUILImplementation(endpointState);
        String xpathQuery = cuil.isMicrophoneMuted();
        Document muteStateDoc = cuil.endpointStatusContainsMicrophoneMuteState() ? endpointState.status : endpointState.configuration;
        return !XmlUtils.findNodesByXPath(muteStateDoc, xpathQuery, true).isEmpty();
    }

    // Fills three fields from the status document, each with the text of the first node its CUIL
    // XPath matches; a field with no match is set to null instead of failing, so an endpoint that
    // reports a model and version but no release date still yields a CallState with those two
    // fields set.
    @Override
    public CallState getSystemDetails(TandbergEndpointState endpointState) {
        CallState systemDetails = new CallState();

        String xpathQuery = getCUILImplementation(endpointState).getProductId();
        List<Node> list = XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true);
        systemDetails.setSystemModelName((list.isEmpty()) ? null : list.get(0).getTextContent());

        xpathQuery = getCUILImplementation(endpointState).getSoftwareVersion();
        list = XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true);
        systemDetails.setSoftwareVersion((list.isEmpty()) ? null : list.get(0).getTextContent());

        xpathQuery = getCUILImplementation(endpointState).getSoftwareReleaseDate();
        list = XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true);
        systemDetails.setSoftwareReleaseDate((list.isEmpty()) ? null : list.get(0).getTextContent());

        return systemDetails;
    }

    // Returns the first matched node's text, or null when nothing matches; getCallbackNumber and
    // getRemoteNumber below follow the same first-match-or-null rule against the status document.
    @Override
    public String getBookingId(TandbergEndpointState endpointState) {
        String xpathQuery = getCUILImplementation(endpointState).getBookingId();
        List<Node> list = XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true);
        return (list.isEmpty()) ? null : list.get(0).getTextContent();
    }

    @Override
    public String getCallbackNumber(TandbergEndpointState endpointState) {
        String xpathQuery = getCUILImplementation(endpointState).getCallbackNumber();
        List<Node> list = XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true);
        return (list.isEmpty()) ? null : list.get(0).getTextContent();
    }

    @Override
    public String getRemoteNumber(TandbergEndpointState endpointState) {
        String xpathQuery = getCUILImplementation(endpointState).getRemoteNumber();
        List<Node> list = XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true);
        return (list.isEmpty()) ? null : list.get(0).getTextContent();
    }

    // This and the macro, HTTP-client, certificate and SIP builders that follow all go through
    // buildCommand with the endpoint state, so the document each produces depends on the CUIL
    // chosen for that endpoint.
    @Override
    public Document listMacros(TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.listMacros();
            }
        }, endpointState);
    }

    @Override
    public Document getHttpClientAllowedHostnames(TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.getHttpClientAllowedHostnames();
            }
        }, endpointState);
    }

    @Override
    public Document addHttpClientAllowedHostname(final String allowedHostnamePattern, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.addHttpClientAllowedHostname(allowedHostnamePattern);
            }
        }, endpointState);
    }

    @Override
    public Document createOrUpdateMacroScript(final String name, final String scriptBody, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.createOrUpdateMacroScript(name, scriptBody);
            }
        }, endpointState);
    }

    @Override
    public Document setMacroActive(final String name, final boolean shouldBeActive, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.setMacroActive(name, shouldBeActive);
            }
        }, endpointState);
    }

    @Override
    public Document setMacroName(final String oldName, final String newName, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.setMacroName(oldName, newName);
            }
        }, endpointState);
    }

    @Override
    public Document removeMacro(final String name, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.removeMacro(name);
            }
        }, endpointState);
    }

    @Override
    public Document setHttpClientEnabled(final boolean shouldBeEnabled, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.setHttpClientEnabled(shouldBeEnabled);
            }
        }, endpointState);
    }

    @Override
    public Document restartMacroRuntime(TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.restartMacroRuntime();
            }
        }, endpointState);
    }

    @Override
    public Document listTrustedRootCertificateAuthorities(TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.listTrustedRootCertificateAuthorities();
            }
        }, endpointState);
    }

    @Override
    public Document addTrustedRootCertificateAuthority(final String pemCertificateContents, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.addTrustedRootCertificateAuthority(pemCertificateContents);
            }
        }, endpointState);
    }

    @Override
    public Document setSipUsername(final String username, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.setSipUsername(username);
            }
        }, endpointState);
    }

    // The password is placed in the returned document by the CUIL; nothing in this method logs it.
    @Override
    public Document setSipPassword(final String password, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.setSipPassword(password);
            }
        }, endpointState);
    }

    // proxyIndex and proxyHost are passed to the CUIL's setSipProxyHost unchanged, with no range
    // or null check here.
    @Override
    public Document setSipProxyAddress(final int proxyIndex, final String proxyHost, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.setSipProxyHost(proxyIndex, proxyHost);
            }
        }, endpointState);
    }

    @Override
    public Document setSipUri(final String sipUri, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.setSipUri(sipUri);
            }
        }, endpointState);
    }

    // Unlike the status-based getters, this searches endpointState.configuration; the intermediate
    // node is null when nothing matched, which makes the method return null, otherwise the first
    // node's text is returned.
    @Override
    public String getCustomHomeScreenText(TandbergEndpointState endpointState) {
        String xpathQuery = getCUILImplementation(endpointState).getCustomHomeScreenText();
        List<Node> list = XmlUtils.findNodesByXPath(endpointState.configuration, xpathQuery, true);
        Node node = list.isEmpty() ? null : list.get(0);
        return (node != null) ? node.getTextContent() : null;
    }

    @Override
    public Document setCustomHomeScreenText(final String customText, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.setCustomHomeScreenText(customText);
            }
        }, endpointState);
    }

    // Same first-match lookup as getCustomHomeScreenText, also against the configuration document,
    // so the state must hold configuration for a value to be found.
    @Override
    public String getCustomScreenSaverText(TandbergEndpointState endpointState) {
        String xpathQuery = getCUILImplementation(endpointState).getCustomScreenSaverText();
        List<Node> list = XmlUtils.findNodesByXPath(endpointState.configuration, xpathQuery, true);
        Node node = list.isEmpty() ? null : list.get(0);
        return (node != null) ? node.getTextContent() : null;
    }

    // Only builds the document; the screen saver text changes on the endpoint once the caller
    // sends it.
    @Override
    public Document setCustomScreenSaverText(final String customText, TandbergEndpointState endpointState) {
        return buildCommand(new CommandBuilderCallback() {
            @Override
            public TandbergCommandBuilder getCommand(CUIL cuil) {
                return cuil.setCustomScreenSaverText(customText);
            }
        }, endpointState);
    }
}
