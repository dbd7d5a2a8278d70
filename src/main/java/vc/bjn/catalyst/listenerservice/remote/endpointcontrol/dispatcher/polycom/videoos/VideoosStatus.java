/*
 * Recognises known VideoOS failure statuses by a linear lookup over the HTTP code.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos;

/**
 * The VideoOS failures the dispatcher tells apart by HTTP status.
 */
public enum VideoosStatus {
    FAILED_BAD_REQUEST(400);

    private final int httpStatusCode;

    VideoosStatus(final int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /** The status with this HTTP status code, or null for another code. */
    public static VideoosStatus fromHttpStatusCode(final int httpStatusCode) {
        // Example: 400 gives FAILED_BAD_REQUEST; every other code, success included, gives null.
        for (VideoosStatus status : values()) {
            if (status.httpStatusCode == httpStatusCode) {
                return status;
            }
        }
        return null;
    }
}
