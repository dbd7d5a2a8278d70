/*
 * Holds dial string formatting options; the command runner fills in the separator from the
 * settings.
 */
package vc.bjn.catalyst.data.entity;

/**
 * How a meeting's dial string is written: the text between the meeting ID and the passcode.
 */
public class DialStyle {

    /** Whether a dial string ends in "@" and the bridge address, or is the bare number. */
    public enum AddressStyle {
        URI,
        NUMBER
    }

    /**
     * Defaults to a dot. The command runner sets it from dispatcher.dial_style.passcode_separator,
     * so a missing setting leaves it null.
     */
    private String passcodeSeparator = ".";

    public String getPasscodeSeparator() {
        return passcodeSeparator;
    }

    public void setPasscodeSeparator(final String passcodeSeparator) {
        this.passcodeSeparator = passcodeSeparator;
    }
}
