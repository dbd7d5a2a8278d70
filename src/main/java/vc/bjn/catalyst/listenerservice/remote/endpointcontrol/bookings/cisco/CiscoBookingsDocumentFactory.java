/*
 * Builds an in-memory XML bookings document from a list of meetings, one Booking element for each.
 * Each booking gets its times in UTC, the start buffer from the options, and a dial string from
 * DialStringGenerator built with the bridge address from the settings. The returned document is
 * only built here; the caller sends it or serializes it.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;

/**
 * Writes meetings as a Cisco bookings document: one booking per meeting, joined with one button
 * (OBTP).
 */
@Component
public class CiscoBookingsDocumentFactory {

    /** Booking ids start with this, so that a call joined from a booking reports the booking. */
    private static final String BOOKING_ID_PREFIX = "bluejeansrelay-";

    @Autowired
    private DialStringGenerator dialStringGenerator;

    /**
     * Spring fills this in, and the context fails to start if dispatcher.bridge_address is
     * missing.
     */
    @Value("${dispatcher.bridge_address}")
    private String bridgeAddress;

    public Document createBookings(final Endpoint endpoint, final DialStyle dialStyle, final List<Meeting> meetings,
            final CiscoBookingOptions options) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // Only a parser setup failure reaches this point; wrapping it as unchecked keeps it
            // out of the method signature.
            throw new IllegalStateException(e);
        }
        Element bookings = append(document, "Bookings");
        // An empty list gives a document holding only an empty Bookings element.
        for (Meeting meeting : meetings) {
            Element booking = append(bookings, "Booking");
            // Each booking id is the prefix plus the meeting's instance id, so every instance gets
            // its own id.
            append(booking, "Id").setTextContent(BOOKING_ID_PREFIX + meeting.getInstanceId());
            append(booking, "Title").setTextContent(meeting.getTitle());
            append(append(booking, "Organizer"), "FirstName").setTextContent(meeting.getOrganizer());
            Element time = append(booking, "Time");
            append(time, "StartTime").setTextContent(utc(meeting.getStartTime()));
            // Written in whole seconds; a five-minute buffer, for example, is written as 300.
            append(time, "StartTimeBuffer").setTextContent(String.valueOf(options.getStartTimeBuffer().getSeconds()));
            append(time, "EndTime").setTextContent(utc(meeting.getEndTime()));
            // Bookings end exactly at EndTime, with no buffer afterwards.
            append(time, "EndTimeBuffer").setTextContent("0");
            append(booking, "BookingStatus").setTextContent("OK");
            Element dialInfo = append(booking, "DialInfo");
            Element call = append(append(dialInfo, "Calls"), "Call");
            append(call, "Number").setTextContent(dialStringGenerator.getDialString(bridgeAddress, meeting, dialStyle, endpoint.getAddressStyle()));
            // SIP unless the endpoint uses H.323; an endpoint with no protocol set also gets SIP.
            append(call, "Protocol").setTextContent(SignalingProtocol.getForEndpoint(endpoint, "SIP", "H323", "SIP"));
            append(call, "CallType").setTextContent("Video");
            append(dialInfo, "ConnectMode").setTextContent("OBTP");
        }
        return document;
    }

    private static Element append(final Node parent, final String name) {
        // A Document has no owner document (getOwnerDocument returns null for one), so elements
        // for it are created on it directly.
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        return (Element) parent.appendChild(document.createElement(name));
    }

    private static String utc(final DateTime time) {
        // Shifts the time to UTC before formatting, so the trailing Z is accurate: 10:30 in a
        // UTC-5 zone prints as 15:30:00Z.
        return time.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }
}
