package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.CE;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.CUIL;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.F;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.TC_TE;

/**
 * Picks the firmware dialect (CUIL) of an endpoint from its status document and builds command
 * documents in it.
 */
public abstract class TandbergCommandsHelper {

    /** Every dialect, newest first. */
    private static final List<CUIL> DIALECTS = List.of(new CE(), new TC_TE(), new F());

    /**
     * Builds one command in the dialect it is given.
     */
    public interface CommandBuilderCallback {
        TandbergCommandBuilder getCommand(CUIL cuil);
    }

    /**
     * The dialect whose isSupportedVersion accepts the status document's root element.
     */
    public static CUIL getCUILImplementation(final TandbergEndpointState endpointState) {
        Element statusEl = endpointState.status.getDocumentElement();
        for (CUIL cuil : DIALECTS) {
            if (cuil.isSupportedVersion(statusEl)) {
                return cuil;
            }
        }
        throw new IllegalArgumentException("Unknown Tandberg firmware: status root " + statusEl.getTagName() + " " + statusEl.getNamespaceURI());
    }

    /** The command in the endpoint's dialect, or null where the dialect has no builder for it. */
    protected Document buildCommand(final CommandBuilderCallback callback, final TandbergEndpointState endpointState) {
        TandbergCommandBuilder builder = callback.getCommand(getCUILImplementation(endpointState));
        return builder != null ? builder.build() : null;
    }

    /**
     * One document per dialect, for commands sent without knowing the endpoint's firmware.
     */
    protected List<Document> buildAllVersionsOfCommand(final CommandBuilderCallback callback) {
        List<Document> commands = new ArrayList<>();
        for (CUIL cuil : DIALECTS) {
            commands.add(callback.getCommand(cuil).build());
        }
        return commands;
    }

    /** True where the dialect reads the microphone's mute state from the configuration. */
    public boolean doesEndpointStatusRequireConfiguration(final TandbergEndpointState endpointState) {
        return !getCUILImplementation(endpointState).endpointStatusContainsMicrophoneMuteState();
    }

    public boolean doesObtpRequireSipRegistration(final TandbergEndpointState endpointState) {
        return getCUILImplementation(endpointState).obtpRequiresSipRegistration();
    }
}
