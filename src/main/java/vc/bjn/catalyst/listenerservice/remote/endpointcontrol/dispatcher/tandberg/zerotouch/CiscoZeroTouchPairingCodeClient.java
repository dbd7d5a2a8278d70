package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.zerotouch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergApiClient;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommands;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergEndpointState;

/**
 * Shows a pairing code on a Cisco endpoint's home screen and screen saver.
 */
@Component
@Profile("default")
public class CiscoZeroTouchPairingCodeClient {

    @Autowired
    private TandbergCommands tandbergCommands;

    @Autowired
    private TandbergApiClient tandbergApiClient;

    /**
     * Sets each text that does not show the code yet, where the firmware has that text. The state
     * must hold the configuration.
     */
    public void pushPairingCode(final Endpoint endpoint, final TandbergEndpointState endpointState, final String code)
            throws ListenerServiceException.ExternalSystemException {
        String text = "Pairing code: " + code;
        List<Document> commands = new ArrayList<>();
        if (!Objects.equals(text, tandbergCommands.getCustomHomeScreenText(endpointState))) {
            commands.add(tandbergCommands.setCustomHomeScreenText(text, endpointState));
        }
        if (!Objects.equals(text, tandbergCommands.getCustomScreenSaverText(endpointState))) {
            commands.add(tandbergCommands.setCustomScreenSaverText(text, endpointState));
        }
        commands.removeIf(Objects::isNull);
        tandbergApiClient.sendCommandsSequential(endpoint, commands);
    }
}
