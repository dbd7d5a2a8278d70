/*
 * Catalogues the Scopia XT message types as constants, each built from a Family letter and a
 * sub-type letter. ScopiaMessage writes these two letters when serialising a request and reads
 * them back when parsing a reply. The nested holder classes only group the constants by family.
 * MessageType can be built only from this package, so new types are added here.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

/**
 * The Scopia XT message types: a family letter and a sub-type letter each. A request is "AT",
 * the two letters and the data; a reply is the two letters and the data.
 */
public final class MessageTypes {

    /**
     * Private constructor: the class only serves as a namespace for the nested types.
     */
    private MessageTypes() {
    }

    /** The families of messages, by their letter. */
    public enum Family {
        INITIALIZATION('I'),
        CALL_CONTROL('C'),
        CONTROL_AND_INDICATION('K'),
        REMOTE_ACCESS_CONFIGURATION('R'),
        /** A reply that reports a failed request: its family and sub-type, then an error code. */
        ERROR('E');

        private final char serializedForm;

        Family(final char serializedForm) {
            this.serializedForm = serializedForm;
        }

        public char getSerializedForm() {
            return serializedForm;
        }

        /** The family with this letter, or null. */
        public static Family fromSerializedForm(final char serializedForm) {
            // Scans the five families in turn; an unknown letter gives null, which ScopiaMessage
            // and ScopiaException turn into a ParsingException.
            for (Family family : values()) {
                if (family.serializedForm == serializedForm) {
                    return family;
                }
            }
            return null;
        }
    }

    /** One message type: its family and its sub-type letter. */
    public static final class MessageType {
        private final Family family;
        private final char subType;

        /**
         * Package-private; no equals is defined, so MessageType instances compare by identity.
         */
        MessageType(final Family family, final char subType) {
            this.family = family;
            this.subType = subType;
        }

        public Family getFamily() {
            return family;
        }

        public char getSubType() {
            return subType;
        }
    }

    public static final class Initialization {
        /**
         * Sub-type letters repeat across families ('M' appears under call control, control and
         * indication, and remote access), so a type is identified only by both letters together.
         */
        public static final MessageType INIT_PROTOCOL = new MessageType(Family.INITIALIZATION, 'P');
        public static final MessageType END_PROTOCOL = new MessageType(Family.INITIALIZATION, 'E');
    }

    public static final class CallControl {
        /**
         * Example: GET_CONNECTION_STATUS with no data serialises as "ATCS".
         */
        public static final MessageType GET_CONNECTION_STATUS = new MessageType(Family.CALL_CONTROL, 'S');
        public static final MessageType MAKE_A_CALL = new MessageType(Family.CALL_CONTROL, 'M');
        public static final MessageType DISCONNECT_A_CALL = new MessageType(Family.CALL_CONTROL, 'D');
    }

    public static final class ControlAndIndication {
        /**
         * Example: SET_MUTE serialises as "ATKM" followed by its data.
         */
        public static final MessageType GET_MUTE = new MessageType(Family.CONTROL_AND_INDICATION, 'Q');
        public static final MessageType SET_MUTE = new MessageType(Family.CONTROL_AND_INDICATION, 'M');
    }

    public static final class RemoteAccessConfiguration {
        /**
         * Serialises as "ATRM" followed by its data.
         */
        public static final MessageType SET_SCOPIA_MANAGEMENT_CONFIGURATION = new MessageType(Family.REMOTE_ACCESS_CONFIGURATION, 'M');
    }
}
