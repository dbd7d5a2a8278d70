/*
 * Checked exception thrown by ScopiaMessage and ScopiaException when a reply is too short or its
 * first letter names no known family.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

/**
 * A Scopia XT reply that cannot be read.
 */
public class ParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParsingException(final String message) {
        super(message);
    }
}
