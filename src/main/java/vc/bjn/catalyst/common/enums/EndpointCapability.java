package vc.bjn.catalyst.common.enums;

/**
 * This enum represents the different actions of which Catalyst is capable. For example, TANDBERG_HTTP can join, hang
 * up, report call state, and mute its microphone.
 *
 */
public enum EndpointCapability {

    /** In charge of Joining a Bluejeans meeting. */
    JOIN,

    /** In charge of hanging up the Bluejeans meeting. */
    HANGUP,

    /** In charge of fetching information and statuses. */
    STATUS,

    /** In charge of muting/unmuting the microphones. */
    MUTE_MICROPHONE,

    /** In charge of processing calendar push requests. */
    CALENDAR_PUSH,

    /** In charge of pairing code push requests. */
    PAIRING_CODE_PUSH

}
