/*
 * A checked exception tree for the service. ExternalSystemException covers failures outside the
 * service and has two narrower kinds below it, so callers can catch at the level they need. The
 * command runner, for example, catches ExternalSystemException and so gets both subclasses.
 */
package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A failure of the listener service.
 */
public class ListenerServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ListenerServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * A system outside this service, such as an endpoint, failed or could not be reached.
     */
    public static class ExternalSystemException extends ListenerServiceException {

        private static final long serialVersionUID = 1L;

        public ExternalSystemException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The outside system refused the request as it is set up (an HTTP 4xx answer).
     */
    public static class IncorrectlyProvisioned extends ExternalSystemException {

        private static final long serialVersionUID = 1L;

        public IncorrectlyProvisioned(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The outside system answered a request with an error or with a reply that cannot be read.
     */
    public static class ExternalSystemResponseException extends ExternalSystemException {

        private static final long serialVersionUID = 1L;

        public ExternalSystemResponseException(final String message, final Throwable cause, final Endpoint endpoint, final String request,
                final String response) {
            // Appends the endpoint name, request and response to the message, which means endpoint
            // must not be null. For example, "Endpoint did not answer" with endpoint "Room 1",
            // request "x" and response null becomes "Endpoint did not answer (endpoint Room 1,
            // request x, response null)".
            super(message + " (endpoint " + endpoint.getName() + ", request " + request + ", response " + response + ")", cause);
        }
    }
}
