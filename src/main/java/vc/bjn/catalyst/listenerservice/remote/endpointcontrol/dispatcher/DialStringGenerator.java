/*
 * Turns a meeting, the endpoint's dial style and its address style into the string that
 * AbstractDispatcher.dialAndJoin hands to dial.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Writes the address an endpoint dials to join a meeting.
 */
@Component
public class DialStringGenerator {

    /**
     * The meeting's own dial string when it has one; else the meeting ID, then the passcode after
     * the dial style's separator when there is one, then "@" and the bridge address unless the
     * endpoint dials bare numbers. Meeting 10990 with passcode 0000 on bjn.vc gives
     * "10990.0000@bjn.vc".
     */
    public String getDialString(final String bridgeAddress, final Meeting meeting, final DialStyle dialStyle,
            final DialStyle.AddressStyle addressStyle) {
        // A dial string of only whitespace counts as absent, so only a real value overrides the
        // built string.
        if (StringUtils.isNotBlank(meeting.getDialString())) {
            return meeting.getDialString();
        }
        String number = meeting.getMeetingId();
        // isNotEmpty rather than isNotBlank, so a passcode made of spaces is still appended.
        if (StringUtils.isNotEmpty(meeting.getPasscode())) {
            number += dialStyle.getPasscodeSeparator() + meeting.getPasscode();
        }
        // With the NUMBER style, the example meeting gives just "10990.0000", with no bridge part.
        return addressStyle == DialStyle.AddressStyle.NUMBER ? number : number + "@" + bridgeAddress;
    }
}
