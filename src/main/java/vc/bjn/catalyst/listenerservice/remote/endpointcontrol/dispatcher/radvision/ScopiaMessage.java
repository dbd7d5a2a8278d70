/*
 * Represents a Scopia XT message in both directions. The first constructor builds a request from a
 * MessageType and data fields, and serialize writes it out. The byte constructor parses a reply.
 * Both sides use US-ASCII and store family, sub-type and data the same way, so toString shows
 * requests and replies in the same form.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import java.nio.charset.StandardCharsets;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision.MessageTypes.Family;

/**
 * One Scopia XT message: family, sub-type and data, the data fields written one after another.
 */
public class ScopiaMessage {

    private static final String REQUEST_PREFIX = "AT";

    private final Family family;
    private final char subType;
    private final String messageData;

    public ScopiaMessage(final MessageTypes.MessageType type, final String... dataFields) {
        this.family = type.getFamily();
        this.subType = type.getSubType();
        // Fields are joined with no separator, so any padding or delimiter must already be part of
        // each field; with no fields the data is empty.
        this.messageData = String.join("", dataFields);
    }

    /**
     * Reads a reply: the family letter, the sub-type letter, then the data.
     */
    public ScopiaMessage(final byte[] reply) throws ParsingException {
        String text = new String(reply, StandardCharsets.US_ASCII);
        // A reply shorter than two characters, or one whose first letter names no family, is
        // refused before any field is set.
        if (text.length() < 2 || Family.fromSerializedForm(text.charAt(0)) == null) {
            throw new ParsingException("Not a Scopia reply: " + text);
        }
        this.family = Family.fromSerializedForm(text.charAt(0));
        this.subType = text.charAt(1);
        // Example: reply bytes "CS1" give family CALL_CONTROL, sub-type 'S' and data "1".
        this.messageData = text.substring(2);
    }

    public Family getFamily() {
        return family;
    }

    public char getSubType() {
        return subType;
    }

    public String getMessageData() {
        return messageData;
    }

    /** The request as it is sent, without the terminator. */
    public byte[] serialize() {
        // Requests carry the AT prefix that replies lack, so serialize followed by the byte
        // constructor does not round-trip.
        return (REQUEST_PREFIX + family.getSerializedForm() + subType + messageData).getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        // The leading empty string forces string concatenation; adding the two chars on their own
        // would sum their codes into an int.
        return "" + family.getSerializedForm() + subType + messageData;
    }
}
