package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;

import standins.CiscoStandIn;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.ListenerService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.StandInEndpoints;
import vc.bjn.helios.common.marshal.XmlUtils;

class TandbergHttpDispatcherTest {

    private static AnnotationConfigApplicationContext context;
    private static TandbergHttpDispatcher dispatcher;
    private CiscoStandIn cisco;
    private Endpoint endpoint;

    @BeforeAll
    static void startContext() {
        context = ListenerService.createContext();
        dispatcher = context.getBean(TandbergHttpDispatcher.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @BeforeEach
    void startEndpoint() throws Exception {
        // Port 0 picks a free port. The endpoint takes the one the HTTP server bound.
        cisco = CiscoStandIn.start(0, "admin", "secret");
        endpoint = StandInEndpoints.at(ControlProtocol.TANDBERG_HTTP, cisco.server.getAddress().getPort());
    }

    @AfterEach
    void stopEndpoint() {
        cisco.server.stop(0);
    }

    @Test
    void dialsOnlyWhileNoCallIsUp() throws Exception {
        // The second dial is skipped while the first call is up, so "Dial" appears once in the
        // commands. The call info is the first number with a "sip:" prefix.
        dispatcher.dial(endpoint, "1234@example.com");
        dispatcher.dial(endpoint, "5678@example.com");
        assertEquals(1, Collections.frequency(cisco.commands, "Dial"));
        assertEquals("sip:1234@example.com", dispatcher.getCallState(endpoint).getCallActiveInfo());
    }

    @Test
    void stateReportsCallMuteAndSystem() throws Exception {
        CallState idle = dispatcher.getCallState(endpoint);
        assertFalse(idle.isCallActive());
        assertFalse(idle.isMicrophoneMuted());
        assertEquals("Cisco Codec Stand-in", idle.getSystemModelName());
        assertEquals("ce9.15.0", idle.getSoftwareVersion());
        assertEquals("2021-06-01", idle.getSoftwareReleaseDate());

        dispatcher.dial(endpoint, "1234@example.com");
        assertTrue(dispatcher.getCallState(endpoint).isCallActive());
    }

    @Test
    void muteAndUnmuteShowInState() throws Exception {
        dispatcher.setMicrophoneMuted(endpoint, true);
        assertTrue(dispatcher.getCallState(endpoint).isMicrophoneMuted());
        dispatcher.setMicrophoneMuted(endpoint, false);
        assertFalse(dispatcher.getCallState(endpoint).isMicrophoneMuted());
    }

    @Test
    void hangUpEndsTheCall() throws Exception {
        dispatcher.dial(endpoint, "1234@example.com");
        dispatcher.hangUp(endpoint);
        assertFalse(dispatcher.getCallState(endpoint).isCallActive());
    }

    @Test
    void pushesBookingsAndInstallsMacrosOnceButNotDuringACallUnlessForced() throws Exception {
        Meeting first = Meeting.generateDocumentationExample();
        Meeting second = Meeting.generateDocumentationExample();
        second.setInstanceId("second");
        List<Meeting> meetings = List.of(first, second);

        // Two meetings with different instance ids give two bookings. The first push also saves
        // two macros.
        assertTrue(dispatcher.pushMeetings(endpoint, new DialStyle(), meetings, false));
        assertEquals(2, XmlUtils.findNodesByXPath(cisco.bookings, "/Bookings/Booking", false).size());
        assertEquals(2, Collections.frequency(cisco.commands, "Macros Macro Save"));

        // With a call up, an unforced push returns false and sends nothing. The bookings are
        // cleared first, so staying null shows that nothing was written.
        dispatcher.dial(endpoint, "1234@example.com");
        cisco.bookings = null;
        assertFalse(dispatcher.pushMeetings(endpoint, new DialStyle(), meetings, false));
        assertEquals(null, cisco.bookings);
        // Forcing pushes the bookings even during the call. The macro save count stays at 2, so
        // the macros are not installed again.
        assertTrue(dispatcher.pushMeetings(endpoint, new DialStyle(), meetings, true));
        assertEquals(2, XmlUtils.findNodesByXPath(cisco.bookings, "/Bookings/Booking", false).size());
        assertEquals(2, Collections.frequency(cisco.commands, "Macros Macro Save"));
    }

    @Test
    void pairingCodeShowsOnHomeScreenAndScreenSaver() throws Exception {
        // The pairing code text is written both as the custom message and as the half-wake screen
        // message.
        dispatcher.pushPairingCode(endpoint, "123456");
        assertEquals("Pairing code: 123456", XmlUtils.findNodesByXPath(cisco.configuration,
                "/Configuration/UserInterface/CustomMessage", false).get(0).getTextContent());
        assertEquals("Pairing code: 123456", XmlUtils.findNodesByXPath(cisco.configuration,
                "/Configuration/UserInterface/OSD/HalfwakeMessage", false).get(0).getTextContent());
    }

    @Test
    void pairingCodeSendsNothingToFirmwareWithoutCustomTexts() throws Exception {
        for (Element root : List.of(cisco.status.getDocumentElement(), cisco.configuration.getDocumentElement())) {
            root.removeAttribute("apiVersion");
            root.setAttribute("xmlns", "http://www.tandberg.com/XML/CUIL/2.0");
        }
        dispatcher.pushPairingCode(endpoint, "123456");
        assertTrue(cisco.commands.isEmpty());
    }
}
