package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Meeting;

class DialStringGeneratorTest {

    private final DialStringGenerator generator = new DialStringGenerator();
    private final DialStyle dialStyle = new DialStyle();

    @Test
    void meetingIdAndPasscodeOnTheBridge() {
        Meeting meeting = Meeting.generateDocumentationExample();
        String documented = meeting.getDialString();
        meeting.setDialString(null);
        assertEquals(documented, generator.getDialString("bjn.vc", meeting, dialStyle, null));

        dialStyle.setPasscodeSeparator("##");
        meeting.setPasscode("");
        assertEquals("10990@bjn.vc", generator.getDialString("bjn.vc", meeting, dialStyle, DialStyle.AddressStyle.URI));
        meeting.setPasscode("1234");
        assertEquals("10990##1234", generator.getDialString("bjn.vc", meeting, dialStyle, DialStyle.AddressStyle.NUMBER));
    }

    @Test
    void meetingsOwnDialStringWins() {
        Meeting meeting = Meeting.generateDocumentationExample();
        meeting.setDialString("room@elsewhere.example");
        assertEquals("room@elsewhere.example", generator.getDialString("bjn.vc", meeting, dialStyle, DialStyle.AddressStyle.NUMBER));
    }
}
