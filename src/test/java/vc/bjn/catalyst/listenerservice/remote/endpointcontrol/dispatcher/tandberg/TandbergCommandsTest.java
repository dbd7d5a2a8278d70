/*
 * Checks the Tandberg command layer without any device. The firmware dialect is picked from a
 * status document's root element, and the state questions and the XML built for that dialect
 * follow from it. The tests also cover the F dialect's SIP proxy index rules and a Cisco bookings
 * document built through a real context. The helpers parse status XML into a
 * TandbergEndpointState, read one node by XPath and serialise a document for exact string
 * comparison.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.ListenerService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoBookingOptions;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.CE;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.F;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.TC_TE;
import vc.bjn.helios.common.marshal.XmlUtils;

class TandbergCommandsTest {

    private final TandbergCommandsImpl commands = new TandbergCommandsImpl();

    @Test
    void dialectIsChosenFromTheStatusRoot() throws Exception {
        // Three status roots, one for each dialect. CE is recognised by the product and apiVersion
        // attributes, TC_TE by the 2.0 namespace and F by the 1.0 namespace.
        TandbergEndpointState ce = state("<Status product=\"Cisco Codec\" apiVersion=\"4\"><Call/></Status>");
        TandbergEndpointState tc = state("<Status xmlns=\"http://www.tandberg.com/XML/CUIL/2.0\"><Call/>"
                + "<Audio><Microphones><Mute>On</Mute></Microphones></Audio></Status>");
        TandbergEndpointState f = state("<Status xmlns=\"http://www.tandberg.no/XML/CUIL/1.0\"><Call status=\"Disconnected\"/></Status>");

        assertEquals(CE.class, TandbergCommandsHelper.getCUILImplementation(ce).getClass());
        assertEquals(TC_TE.class, TandbergCommandsHelper.getCUILImplementation(tc).getClass());
        assertEquals(F.class, TandbergCommandsHelper.getCUILImplementation(f).getClass());

        // An empty Call element counts as active for CE and TC_TE. F's Call with status
        // Disconnected is inactive.
        assertTrue(commands.isCallActive(ce));
        assertTrue(commands.isCallActive(tc));
        assertTrue(commands.isMicrophoneMuted(tc));
        assertFalse(commands.isCallActive(f));
        // Of the dialects checked, only the F status needs configuration.
        assertFalse(commands.doesEndpointStatusRequireConfiguration(tc));
        assertTrue(commands.doesEndpointStatusRequireConfiguration(f));
        // Disconnecting is sent as three separate commands.
        assertEquals(3, commands.disconnect().size());
    }

    @Test
    void builderWritesCommandsConfigurationsAndBodies() throws Exception {
        // The exact strings fix the element order and the command="True" attribute. A change in
        // either breaks the comparison.
        assertEquals("<Command><Dial command=\"True\"><Number>1.2@x</Number><Protocol>SIP</Protocol></Dial></Command>",
                xml(new CE().dial("1.2@x", SignalingProtocol.SIP).build()));
        // The proxy index becomes the item attribute on the Proxy element.
        assertEquals("<Configuration><SIP><Proxy item=\"2\"><Address>x</Address></Proxy></SIP></Configuration>",
                xml(new CE().setSipProxyHost(2, "x").build()));
        assertEquals("<Command><Macros><Macro><Save command=\"True\"><Overwrite>True</Overwrite><Transpile>False</Transpile>"
                + "<Name>m</Name><body>script</body></Save></Macro></Macros></Command>", xml(new CE().createOrUpdateMacroScript("m", "script").build()));
    }

    @Test
    void fSipProxyIndexOutOfRangeIsRefused() {
        // Indices 0 and 5 throw. Index 1 builds a document, and index 2 is accepted but gives
        // null, so F sets nothing for it.
        assertThrows(IllegalArgumentException.class, () -> new F().setSipProxyHost(0, "x"));
        assertThrows(IllegalArgumentException.class, () -> new F().setSipProxyHost(5, "x"));
        assertNotNull(new F().setSipProxyHost(1, "x"));
        assertNull(new F().setSipProxyHost(2, "x"));
    }

    @Test
    void bookingsDocumentHasOneBookingPerMeetingInUtc() throws Exception {
        Meeting meeting = Meeting.generateDocumentationExample();
        // With the dial string cleared, the booking number is not taken from the meeting's dial
        // string.
        meeting.setDialString(null);
        // 11:00 at +01:00 is 10:00 UTC, and the StartTime assertion expects the booking in that
        // form.
        meeting.setStartTime(new DateTime(2026, 12, 15, 11, 0, DateTimeZone.forOffsetHours(1)));
        Endpoint endpoint = new Endpoint();
        Document bookings;
        // A short-lived context only supplies the factory bean and is closed before the
        // assertions.
        try (var context = ListenerService.createContext()) {
            bookings = context.getBean(CiscoBookingsDocumentFactory.class)
                    .createBookings(endpoint, new DialStyle(), List.of(meeting), new CiscoBookingOptions(Seconds.seconds(1500)));
        }
        assertEquals("bluejeansrelay-539837779bab9338fa9a6a3e", text(bookings, "/Bookings/Booking/Id"));
        assertEquals("2026-12-15T10:00:00Z", text(bookings, "/Bookings/Booking/Time/StartTime"));
        assertEquals("1500", text(bookings, "/Bookings/Booking/Time/StartTimeBuffer"));
        assertEquals("10990.0000@bjn.vc", text(bookings, "/Bookings/Booking/DialInfo/Calls/Call/Number"));
        assertEquals("OBTP", text(bookings, "/Bookings/Booking/DialInfo/ConnectMode"));
    }

    static TandbergEndpointState state(final String status) throws Exception {
        TandbergEndpointState state = new TandbergEndpointState();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the root's namespace URI. The TC_TE and F dialects are told
        // apart by it.
        factory.setNamespaceAware(true);
        state.status = factory.newDocumentBuilder().parse(new ByteArrayInputStream(status.getBytes(StandardCharsets.UTF_8)));
        return state;
    }

    private static String text(final Document document, final String xpath) {
        // Returns the text of the first match. The XPath must match at least one node.
        return XmlUtils.findNodesByXPath(document, xpath, false).get(0).getTextContent();
    }

    private static String xml(final Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Omitting the XML declaration leaves only the elements to compare.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter xml = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(xml));
        return xml.toString();
    }
}
