/*
 * Names the two signaling protocols and picks a per-protocol value for an endpoint, as the
 * bookings writer does for its Protocol text.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * The call signaling an endpoint uses.
 */
public enum SignalingProtocol {
    SIP,
    H323;

    /**
     * Picks the value that matches the endpoint's signaling protocol: whenUnset when it has none,
     * whenH323 for H.323 and whenSip for SIP.
     */
    public static <T> T getForEndpoint(final Endpoint endpoint, final T whenUnset, final T whenH323, final T whenSip) {
        if (endpoint.getSignalingProtocol() == null) {
            return whenUnset;
        }
        // Anything that is not H323 gets whenSip. The bookings writer passes "SIP", "H323", "SIP",
        // so only an H.323 endpoint is written as H323.
        return endpoint.getSignalingProtocol() == H323 ? whenH323 : whenSip;
    }
}
