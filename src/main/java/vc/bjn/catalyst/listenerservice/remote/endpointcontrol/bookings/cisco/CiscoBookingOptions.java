/*
 * An immutable setting passed to the bookings writer, which prints startTimeBuffer as whole
 * seconds.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco;

import org.joda.time.Seconds;

/**
 * How bookings are written for Cisco endpoints.
 */
public class CiscoBookingOptions {

    /** How long before a booking's start the endpoint offers to join it. */
    private final Seconds startTimeBuffer;

    /**
     * There is no null check; a null buffer fails later, when the writer calls getSeconds.
     */
    public CiscoBookingOptions(final Seconds startTimeBuffer) {
        this.startTimeBuffer = startTimeBuffer;
    }

    public Seconds getStartTimeBuffer() {
        return startTimeBuffer;
    }
}
