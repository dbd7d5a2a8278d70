package vc.bjn.catalyst.common.enums;

/**
 * Analytics Event Names for which events are sent.
 */
public enum AnalyticsEventName {
    /**
     * An Endpoint joined a BJN meeting.
     */
    JOIN("Join"),

    /**
     * An Endpoint hung up on a call.
     */
    HANGUP("Hang up"),

    /**
     * An Endpoint scheduled a new meeting.
     */
    SCHEDULE("Schedule"),

    /**
     * An Endpoint muted a microphone attached to it.
     */
    MUTE_MIC("Mute mic"),

    /**
     * An Endpoint unmuted a microphone attached to it.
     */
    UNMUTE_MIC("Unmute mic"),

    /**
     * An Endpoint is being inserted.
     */
    INSERT_ENDPOINT("Insert Endpoint"),

    /**
     * An Endpoint is being deleted.
     */
    DELETE_ENDPOINT("Delete Endpoint"),

    /**
     * Meetings are being pushed.
     */
    PUSH_MEETINGS("Push Meetings"),

    /**
     * An Endpoint is reporting its call state.
     */
    CALL_STATE("Call State"),

    /**
     * A Listener Health check happened.
     */
    LISTENER_HEALTH("Listener Health"),

    /**
     * A request for a zero touch access token.
     */
    ZERO_TOUCH_ACCESS_TOKEN("Zero Touch Access Token"),

    /**
     * A push of the pairing code
     */
    PUSH_PAIRING_CODE("Zero Touch Push Pairing Code");

    /**
     * The human-readable event name.
     */
    private final String eventName;

    /**
     * Enum for the eventName.
     *
     * @param eventName The human-readable event name
     */
    AnalyticsEventName(final String eventName) {
        // The reported text is kept apart from the constant name, so renaming a constant leaves
        // getEventName unchanged. For example, PUSH_PAIRING_CODE yields "Zero Touch Push Pairing
        // Code".
        this.eventName = eventName;
    }

    /**
     * Gets the eventName.
     *
     * @return the eventName
     */
    public String getEventName() {
        // This is never null for the declared constants, because each one passes a string literal.
        return eventName;
    }
}
