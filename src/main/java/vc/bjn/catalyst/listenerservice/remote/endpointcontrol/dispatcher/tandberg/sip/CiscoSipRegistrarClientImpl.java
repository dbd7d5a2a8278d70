package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.sip;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.LocalHostResolver;
import vc.bjn.catalyst.common.enums.SipProxyMode;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.validation.EmailAddressPattern;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergApiClient;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommands;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergEndpointState;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * Decides whether a Cisco endpoint should be pointed at, or removed from, this Listener Service's
 * SIP proxy, then sends the resulting commands to the endpoint as one ordered batch.
 */
@Component
@Profile("default")
public class CiscoSipRegistrarClientImpl implements CiscoSipRegistrarClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CiscoSipRegistrarClientImpl.class);

    /**
     * This suffix marks SIP usernames that this service assigned, so it is how a previous
     * registration to a Listener Service is recognised.
     */
    private static final String SIP_USERNAME_DOMAIN_PART = "@endpoints.relay.vendor.example";

    @Autowired
    private TandbergCommands tandbergCommands;
    @Autowired
    private TandbergApiClient tandbergApiClient;

    /**
     * Empty by default, in which case the local host address is used as the proxy address instead.
     */
    @Value("${tcp.server.host:}")
    private String tcpServerHost;

    /**
     * The batch is sent on every call, including when no branch added a command and the list is
     * empty.
     */
    @Override
    public void configureSipProxyIfNecessary(Endpoint endpoint, TandbergEndpointState endpointState) throws ListenerServiceException.ExternalSystemException {
        List<Document> commands = new ArrayList<>();
        List<Node> sipUsernameNodes = XmlUtils.findNodesByXPath(endpointState.configuration, "/Configuration/SIP/Authentication/UserName", true);
        // A missing Webex status node yields null, which the constant-first comparison treats as
        // not registered.
        String webexRegistrationStatus = findFirstNodeTextByXPath(endpointState.status, "/Status/Webex/Status", true);
        boolean isRegisteredToWebex = "Registered".equalsIgnoreCase(webexRegistrationStatus);

        if (tandbergCommands.doesObtpRequireSipRegistration(endpointState)            // Is not an API-only endpoint
                && !sipUsernameNodes.isEmpty()                                        // Has SIP username/password settings on it
                && !isRegisteredToWebex)                                              // Is not registered to Webex
        {
            String sipUsername = sipUsernameNodes.get(0).getTextContent();
            boolean wasPreviouslyRegisteredToListenerService = sipUsername.endsWith(SIP_USERNAME_DOMAIN_PART);

            // Settings are only cleared when the username carries this service's suffix, so
            // registrations to other proxies are left untouched.
            if (wasPreviouslyRegisteredToListenerService && endpoint.getRegisterToSipProxy() == null) {
                // The endpoint no longer wants to be registered to this Listener Service's SIP proxy (it was disabled in Relay)
                // De-register the endpoint from this Listener Service's SIP proxy

                commands.add(tandbergCommands.setSipPassword("", endpointState));
                // All four proxy slots are cleared so that no proxy address from the old
                // registration is left behind.
                commands.add(tandbergCommands.setSipUsername("", endpointState));
                commands.add(tandbergCommands.setSipProxyAddress(1, "", endpointState));
                commands.add(tandbergCommands.setSipProxyAddress(2, "", endpointState));
                commands.add(tandbergCommands.setSipProxyAddress(3, "", endpointState));
                commands.add(tandbergCommands.setSipProxyAddress(4, "", endpointState));

                LOGGER.info("Deregistering endpoint {} ({}) from this Listener Service's SIP proxy because SIP Registration is disabled on the endpoint's configuration in Relay.", endpoint.getName(), endpoint.getId());
            } else if (endpoint.getRegisterToSipProxy() == SipProxyMode.AUTO) {
                // Auto register is enabled, so we need to make sure the endpoint is registered to this Listener Service's SIP proxy
                // Or re-register to a proxy if it somehow becomes de-registered from ours

                // Auto register being enabled on the endpoint doesn't necessarily mean we will actually register the endpoint to the SIP proxy running on this Listener Service
                // There are several preconditions that have to be met first:
                // - The endpoint has to have an enabled (On) SIP mode on it (NetworkServices SIP Mode) -- You cannot have a SIP registration without enabling SIP first.
                // - The endpoint is registering to this Listener Service's SIP proxy or doesn't have a registration yet
                // - The endpoint doesn't have a URI configured yet (SIP URI) or its URI is broken somehow (the registration has failed for this reason)

                boolean shouldRegisterToListenerService = true;
                boolean shouldGenerateEndpointSipUri = false;

                // A missing SIP Mode node counts as off, which blocks registration.
                boolean isSipModeOn = "On".equalsIgnoreCase(findFirstNodeTextByXPath(endpointState.configuration, "/Configuration/NetworkServices/SIP/Mode", true));
                shouldRegisterToListenerService &= isSipModeOn;

                if (shouldRegisterToListenerService) {     // Satisfies number one!
                    String sipRegistrationStatus = findFirstNodeTextByXPath(endpointState.status, "/Status/SIP/Registration/Status", true);
                    String registrationReason = findFirstNodeTextByXPath(endpointState.status, "/Status/SIP/Registration/Reason", true);
                    String sipUri = findFirstNodeTextByXPath(endpointState.configuration, "/Configuration/SIP/URI", true);

                    // Only "failed" and "inactive" can lead to registration; every other status,
                    // and a missing status node, leaves the endpoint alone.
                    switch (Objects.toString(sipRegistrationStatus, "").toLowerCase()) {
                        case "failed":
                            // We will only try again to register if the registration failed and we were previously registered to a Listener Service.
                            // Otherwise, no commands are added.

                            shouldRegisterToListenerService = wasPreviouslyRegisteredToListenerService;
                            // On failure the URI is regenerated only when it is blank; the
                            // registration reason is not consulted here, unlike the inactive case.
                            shouldGenerateEndpointSipUri = !StringUtils.hasText(sipUri);

                            if (shouldRegisterToListenerService) {
                                LOGGER.info("Endpoint {} ({}) was registered to a Listener Service SIP proxy, but the registration has failed. Setting new configuration.", endpoint.getName(), endpoint.getId());
                            } else {
                                LOGGER.info("Endpoint {} ({}) was registered to a SIP proxy that wasn't a Listener Service, and the registration has failed. Not setting any configuration.", endpoint.getName(), endpoint.getId());
                            }
                            break;

                        case "inactive":
                            // An inactive endpoint is taken over whatever proxy it had before.
                            shouldRegisterToListenerService = true;
                            shouldGenerateEndpointSipUri = !StringUtils.hasText(sipUri)
                                    || "URI not valid".equalsIgnoreCase(registrationReason)      // these two might be
                                    || "Empty URI".equalsIgnoreCase(registrationReason);         // redundant with !sipUri.hasText()
                            break;

                        case "registered":     // Registration is already fine, no need!
                        case "registering":
                        case "deregister":     // Unsure when this can occur, play it safe for now
                        default:
                            shouldRegisterToListenerService = false;
                            break;
                    }

                    // This is also true for an endpoint already registered to us, so the TLS
                    // warning repeats on every check, not only on new registrations.
                    boolean sipProxyWillBeListenerService = shouldRegisterToListenerService
                            || (wasPreviouslyRegisteredToListenerService && "registered".equalsIgnoreCase(sipRegistrationStatus));

                    // A missing TlsVerify node counts as off.
                    boolean isTlsVerifyOn = "On".equalsIgnoreCase(findFirstNodeTextByXPath(endpointState.configuration, "/Configuration/SIP/TlsVerify", true));
                    if (sipProxyWillBeListenerService && isTlsVerifyOn) {
                        // Registration is not blocked here; only a warning is logged.
                        LOGGER.warn("Registering endpoint {} ({}) to this Listener Service's SIP proxy, but the endpoint is configured to verify the TLS certificate of SIP resources, and this SIP server has a self-signed certificate. Calls will fail unless you disable TlsVerify (xConfiguration SIP TlsVerify: Off) or disable SIP registration for this endpoint in Relay.", endpoint.getName(), endpoint.getId());
                    }
                }

                if (shouldRegisterToListenerService) {
                    // Point the endpoint at this Listener Service's SIP proxy

                    String sleeperCellHostname = StringUtils.hasText(tcpServerHost)
                            ? tcpServerHost
                            : LocalHostResolver.getHostAddress();

                    commands.add(tandbergCommands.setSipPassword("", endpointState));

                    String newSipUsername = endpoint.getId() + SIP_USERNAME_DOMAIN_PART;   // We're using the Relay endpoint ID as the SIP username on the proxy
                    commands.add(tandbergCommands.setSipUsername(newSipUsername, endpointState));

                    // Only slot 1 points at this proxy; slots 2 to 4 are emptied so this is the
                    // only proxy configured.
                    commands.add(tandbergCommands.setSipProxyAddress(1, sleeperCellHostname, endpointState));
                    commands.add(tandbergCommands.setSipProxyAddress(2, "", endpointState));
                    commands.add(tandbergCommands.setSipProxyAddress(3, "", endpointState));
                    commands.add(tandbergCommands.setSipProxyAddress(4, "", endpointState));

                    LOGGER.info("Registering endpoint {} ({}) to this Listener Service's SIP proxy", endpoint.getName(), endpoint.getId());

                    if (shouldGenerateEndpointSipUri) {
                        String sipUri = generateEndpointSipUri(endpoint, endpointState);
                        commands.add(tandbergCommands.setSipUri(sipUri, endpointState));

                        LOGGER.info("Endpoint {} is missing a required SIP URI while registering to SIP proxy, setting it to {}.", endpoint.getName(), sipUri);
                    }
                }
            }
        }

        tandbergApiClient.sendCommandsSequential(endpoint, commands);
    }

    /**
     * Tries the SIP display name, then the system unit name, then the H323 alias, then the Relay
     * name. The first candidate that is non-empty after stripping non-word characters and matches
     * the email local-part pattern wins. For example, "Board Room-2" becomes "BoardRoom2". The
     * endpoint ID fallback is not checked against the pattern.
     */
    private String generateEndpointSipUri(final Endpoint endpoint, final TandbergEndpointState endpointState) {
        // A SIP URI is required by Cisco.

        List<String> sipUriCandidates = new ArrayList<>();

        sipUriCandidates.add(findFirstNodeTextByXPath(endpointState.configuration, "/Configuration/SIP/DisplayName", true));
        sipUriCandidates.add(findFirstNodeTextByXPath(endpointState.configuration, "/Configuration/SystemUnit/Name", true));
        sipUriCandidates.add(findFirstNodeTextByXPath(endpointState.configuration, "/Configuration/H323/H323Alias/ID", true));
        sipUriCandidates.add(endpoint.getName());

        String sipUri = null;   // the first valid candidate, or endpoint.getId() if all are invalid

        for (String sipUriCandidate : sipUriCandidates) {
            // Absent XML nodes, and an unset endpoint name, arrive here as null.
            if (sipUriCandidate == null) {
                continue;
            }

            sipUriCandidate = sipUriCandidate.replaceAll("\\W", "");
            if (StringUtils.hasText(sipUriCandidate) && EmailAddressPattern.LOCAL_PART.matcher(sipUriCandidate).matches()) {
                sipUri = sipUriCandidate;
                break;
            }
        }

        if (sipUri == null) {
            sipUri = endpoint.getId();      // Fall back to the endpoint ID
        }

        return sipUri;
    }

    /**
     * Returns null when nothing matches; only the first match's text is used.
     */
    private static String findFirstNodeTextByXPath(Node parent, String query, boolean isNamespaceAware) {
        List<Node> results = XmlUtils.findNodesByXPath(parent, query, isNamespaceAware);
        return results.isEmpty() ? null : results.get(0).getTextContent();
    }

}
