/*
 * Turns an ERROR-family ScopiaMessage into a checked exception. isErrorMessage tells whether a
 * reply is one. create parses the reply's data and refuses with ParsingException when the data's
 * first letter names no family. The constructor is private, so create is the only way to build
 * one.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision.MessageTypes.Family;

/**
 * A Scopia XT error reply: the data names the failed request's family and sub-type, then an
 * error code.
 */
public class ScopiaException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Marked transient because ScopiaMessage is not Serializable; after deserialisation this field
     * is null.
     */
    private final transient ScopiaMessage errorMessage;
    private final Family requestMessageFamily;
    private final char requestSubType;

    private ScopiaException(final ScopiaMessage errorMessage, final Family requestMessageFamily, final char requestSubType) {
        // substring(2) skips the two request letters and keeps the error code. Example: data
        // "CM12" gives "Scopia error 12 for CM".
        super("Scopia error " + errorMessage.getMessageData().substring(2) + " for " + requestMessageFamily.getSerializedForm() + requestSubType);
        this.errorMessage = errorMessage;
        this.requestMessageFamily = requestMessageFamily;
        this.requestSubType = requestSubType;
    }

    public static boolean isErrorMessage(final ScopiaMessage message) {
        return message.getFamily() == Family.ERROR;
    }

    public static ScopiaException create(final ScopiaMessage errorMessage) throws ParsingException {
        String data = errorMessage.getMessageData();
        // The length check protects the charAt(1) call below; data shorter than two characters is
        // refused in the same way as an unknown letter.
        Family family = data.length() >= 2 ? Family.fromSerializedForm(data.charAt(0)) : null;
        if (family == null) {
            throw new ParsingException("Not a Scopia error reply: " + errorMessage);
        }
        return new ScopiaException(errorMessage, family, data.charAt(1));
    }

    public ScopiaMessage getErrorMessage() {
        return errorMessage;
    }

    public Family getRequestMessageFamily() {
        return requestMessageFamily;
    }

    public char getRequestSubType() {
        return requestSubType;
    }
}
