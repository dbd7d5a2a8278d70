package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import java.util.List;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergApiClient;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommands;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandsHelper;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergEndpointState;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * Keeps a macro installed and active on Cisco endpoints whose firmware has macros.
 */
@Component
@Profile("default")
public class CiscoMacroInstaller {

    private static final Logger LOGGER = LoggerFactory.getLogger(CiscoMacroInstaller.class);

    @Autowired
    private TandbergCommands tandbergCommands;

    @Autowired
    private TandbergApiClient tandbergApiClient;

    /**
     * Lists the endpoint's macros; where this one is missing, inactive or has other content, saves
     * it, activates it and restarts the macro runtime. Firmware without macros is skipped.
     */
    public void installMacro(final Client client, final Macros macro, final Endpoint endpoint, final TandbergEndpointState endpointState,
            final DialStyle dialStyle) throws ListenerServiceException.ExternalSystemException {
        if (TandbergCommandsHelper.getCUILImplementation(endpointState).listMacros() == null) {
            return;
        }
        String name = macro.getMacroName();
        String script = macro.getScript();
        Document macros = tandbergApiClient.sendCommand(client, endpoint, tandbergCommands.listMacros(endpointState));
        List<Node> installed = XmlUtils.findNodesByXPath(macros, "//Macro[Name = '" + name + "' and Active = 'True']", false);
        if (!installed.isEmpty()) {
            List<Node> content = XmlUtils.findNodesByXPath(installed.get(0), "Content", false);
            if (content.isEmpty() || script.equals(content.get(0).getTextContent())) {
                return;
            }
        }

        LOGGER.info("Installing macro {} on {}.", name, endpoint.getName());
        tandbergApiClient.sendCommand(client, endpoint, tandbergCommands.createOrUpdateMacroScript(name, script, endpointState));
        tandbergApiClient.sendCommand(client, endpoint, tandbergCommands.setMacroActive(name, true, endpointState));
        tandbergApiClient.sendCommand(client, endpoint, tandbergCommands.restartMacroRuntime(endpointState));
    }
}
