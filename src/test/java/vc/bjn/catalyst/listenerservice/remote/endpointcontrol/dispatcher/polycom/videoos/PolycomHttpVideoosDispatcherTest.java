package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standins.VideoosStandIn;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.ListenerService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.StandInEndpoints;

class PolycomHttpVideoosDispatcherTest {

    private static AnnotationConfigApplicationContext context;
    private static PolycomHttpVideoosDispatcher dispatcher;
    private VideoosStandIn videoos;
    private Endpoint endpoint;

    @BeforeAll
    static void startContext() {
        // Unlike the Trio and Scopia tests, no tcp.server.host property is set around context
        // creation here.
        context = ListenerService.createContext();
        dispatcher = context.getBean(PolycomHttpVideoosDispatcher.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @BeforeEach
    void startEndpoint() throws Exception {
        // Port 0 picks a free port. The endpoint takes the bound port from the server's address.
        videoos = VideoosStandIn.start(0, "admin", "secret");
        endpoint = StandInEndpoints.at(ControlProtocol.POLYCOM_HTTP_VIDEOOS, videoos.server.getAddress().getPort());
    }

    @AfterEach
    void stopEndpoint() {
        videoos.server.stop(0);
    }

    @Test
    void dialThenStateShowsTheCallAndTheSystem() throws Exception {
        dispatcher.dial(endpoint, "1234@example.com");
        CallState state = dispatcher.getCallState(endpoint);
        assertTrue(state.isCallActive());
        assertEquals("1234@example.com", state.getCallActiveInfo());
        assertEquals("VideoOS Stand-in", state.getSystemModelName());
        assertEquals("3.14.0-42", state.getSoftwareVersion());
    }

    @Test
    void muteAndUnmuteShowInState() throws Exception {
        dispatcher.setMicrophoneMuted(endpoint, true);
        assertTrue(dispatcher.getCallState(endpoint).isMicrophoneMuted());
        dispatcher.setMicrophoneMuted(endpoint, false);
        assertFalse(dispatcher.getCallState(endpoint).isMicrophoneMuted());

        videoos.server.stop(0);
        assertThrows(ExternalSystemException.class, () -> dispatcher.setMicrophoneMuted(endpoint, true));
    }

    @Test
    void hangUpDeletesEveryConference() throws Exception {
        dispatcher.dial(endpoint, "1234@example.com");
        dispatcher.dial(endpoint, "5678@example.com");
        assertEquals(2, videoos.conferences.size());
        dispatcher.hangUp(endpoint);
        assertTrue(videoos.conferences.isEmpty());
        assertFalse(dispatcher.getCallState(endpoint).isCallActive());
    }

    @Test
    void pushMeetingsSetsTheCalendarOnlyWhenTheMeetingsChanged() throws Exception {
        List<Meeting> meetings = List.of(Meeting.generateDocumentationExample());
        endpoint.setCalendarPushMode(CalendarPushMode.ENABLED);
        // The first push with ENABLED mode changes the device config, so it returns true and sets
        // calendar.enabled to "true".
        assertTrue(dispatcher.pushMeetings(endpoint, new DialStyle(), meetings, false));
        assertEquals("true", videoos.config.get("calendar.enabled"));

        // The same meetings and mode again return false, and configRequests stays at 1. The
        // dispatcher skips the config request when nothing has changed since the last push.
        assertFalse(dispatcher.pushMeetings(endpoint, new DialStyle(), meetings, false));
        assertEquals(1, videoos.configRequests);

        // A null push mode with an empty meeting list differs from the previous push. The push
        // goes through and turns the calendar off.
        endpoint.setCalendarPushMode(null);
        assertTrue(dispatcher.pushMeetings(endpoint, new DialStyle(), List.of(), false));
        assertEquals("false", videoos.config.get("calendar.enabled"));
    }
}
