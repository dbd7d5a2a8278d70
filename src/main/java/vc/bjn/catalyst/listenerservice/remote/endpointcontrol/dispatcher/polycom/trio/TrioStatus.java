/*
 * Each constant pairs a Trio body code with its fake HTTP status. TrioErrorInterceptor maps a code
 * to its fake status, and fromFakeHttpStatusCode maps a status back. Both lookups scan values() in
 * turn and return null when nothing matches.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

/**
 * The status codes in a Trio reply's body. Each error also has a made-up ("fake") 4xx HTTP status
 * that stands for it, so that an error reply can be raised as a ClientErrorException and read back.
 */
public enum TrioStatus {
    SUCCESS(2000, 200),
    /**
     * The error statuses run from 460 to 471 in declaration order and all fall in the 4xx range,
     * so every Trio error becomes a ClientErrorException.
     */
    INVALID_INPUT_PARAMETERS(4000, 460),
    DEVICE_BUSY(4001, 461),
    LINE_NOT_REGISTERED(4002, 462),
    OPERATION_NOT_ALLOWED(4003, 463),
    OPERATION_NOT_SUPPORTED(4004, 464),
    LINE_DOES_NOT_EXIST(4005, 465),
    URLS_NOT_CONFIGURED(4006, 466),
    CALL_DOES_NOT_EXIST(4007, 467),
    CONFIGURATION_EXPORT_FAILED(4008, 468),
    INPUT_SIZE_LIMIT_EXCEEDED(4009, 469),
    DEFAULT_PASSWORD_NOT_ALLOWED(4010, 470),
    /**
     * Trio code 5000 also maps into the 4xx range, at 471, so it too ends up as
     * IncorrectlyProvisioned.
     */
    FAILED_TO_PROCESS_REQUEST(5000, 471);

    private final int trioCode;
    private final int fakeHttpStatusCode;

    TrioStatus(final int trioCode, final int fakeHttpStatusCode) {
        this.trioCode = trioCode;
        this.fakeHttpStatusCode = fakeHttpStatusCode;
    }

    public int getFakeHttpStatusCode() {
        return fakeHttpStatusCode;
    }

    /** The status with this Trio code, or null for an unknown code. */
    public static TrioStatus fromTrioErrorCode(final int trioCode) {
        // Example: 4001 gives DEVICE_BUSY; 0, which readStatus returns for a body without a
        // Status, gives null.
        for (TrioStatus status : values()) {
            if (status.trioCode == trioCode) {
                return status;
            }
        }
        return null;
    }

    /** The status that this fake HTTP status stands for, or null for another HTTP status. */
    public static TrioStatus fromFakeHttpStatusCode(final int httpStatusCode) {
        // Example: 461 gives DEVICE_BUSY and 200 gives SUCCESS; an ordinary 404 gives null.
        for (TrioStatus status : values()) {
            if (status.fakeHttpStatusCode == httpStatusCode) {
                return status;
            }
        }
        return null;
    }
}
