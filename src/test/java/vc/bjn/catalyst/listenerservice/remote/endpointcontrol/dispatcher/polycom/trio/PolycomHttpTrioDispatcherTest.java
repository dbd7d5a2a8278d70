package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.ws.rs.ClientErrorException;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standins.TrioStandIn;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.IncorrectlyProvisioned;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.ListenerService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.StandInEndpoints;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.EndpointTargetFactory;

class PolycomHttpTrioDispatcherTest {

    private static AnnotationConfigApplicationContext context;
    private static PolycomHttpTrioDispatcher dispatcher;
    private TrioStandIn trio;
    private Endpoint endpoint;

    @BeforeAll
    static void startContext() {
        // The property is set only while the context is built and is cleared right after. Only
        // reads made during createContext see it, and later test classes in the same JVM do not
        // inherit it.
        System.setProperty("tcp.server.host", "127.0.0.1");
        context = ListenerService.createContext();
        System.clearProperty("tcp.server.host");
        dispatcher = context.getBean(PolycomHttpTrioDispatcher.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @BeforeEach
    void startEndpoint() throws Exception {
        // Port 0 lets the OS pick a free port. The endpoint is then built from the port the server
        // actually bound, so parallel or repeated runs do not clash.
        trio = TrioStandIn.start(0, "admin", "secret");
        endpoint = StandInEndpoints.at(ControlProtocol.POLYCOM_HTTP_REALPRESENCE_TRIO, trio.server.getAddress().getPort());
    }

    @AfterEach
    void stopEndpoint() {
        trio.server.stop(0);
    }

    @Test
    void dialThenStateShowsTheCallAndTheDevice() throws Exception {
        assertFalse(dispatcher.getCallState(endpoint).isCallActive());
        dispatcher.dial(endpoint, "1234@example.com");
        CallState state = dispatcher.getCallState(endpoint);
        assertTrue(state.isCallActive());
        assertEquals("1234@example.com", state.getCallActiveInfo());
        assertEquals("Trio Stand-in", state.getSystemModelName());
        assertEquals("7.2.0", state.getSoftwareVersion());
    }

    @Test
    void aWrongPasswordIsRefusedAsUnauthorized() {
        endpoint.setControlPassword("wrong");
        ExternalSystemException e = assertThrows(ExternalSystemException.class, () -> dispatcher.getCallState(endpoint));
        assertTrue(e.getMessage().endsWith("HTTP 401 Unauthorized"));
    }

    @Test
    void muteNeedsACallThatIsNotOnHold() throws Exception {
        // With no call up, the dispatcher refuses the mute itself with a ClientErrorException
        // carrying this exact text.
        ClientErrorException noCall = assertThrows(ClientErrorException.class, () -> dispatcher.setMicrophoneMuted(endpoint, true));
        assertEquals("Cannot mute/unmute Trio mic while not in a call.", noCall.getMessage());

        dispatcher.dial(endpoint, "1234@example.com");
        dispatcher.setMicrophoneMuted(endpoint, true);
        assertTrue(trio.muted);
        dispatcher.setMicrophoneMuted(endpoint, false);
        assertFalse(trio.muted);

        trio.held = true;
        ClientErrorException onHold = assertThrows(ClientErrorException.class, () -> dispatcher.setMicrophoneMuted(endpoint, true));
        assertTrue(onHold.getMessage().contains("on hold"));
    }

    @Test
    void hangUpEndsTheCallButNotOneOnHold() throws Exception {
        dispatcher.dial(endpoint, "1234@example.com");
        trio.held = true;
        ClientErrorException onHold = assertThrows(ClientErrorException.class, () -> dispatcher.hangUp(endpoint));
        assertEquals("Cannot hang up Trio while the call is on hold. Resume the call and try again.", onHold.getMessage());

        trio.held = false;
        dispatcher.hangUp(endpoint);
        assertNull(trio.callee);

        dispatcher.dial(endpoint, "1234@example.com");
        trio.server.createContext("/api/v1/callctrl/endCall", exchange -> {
            byte[] invalid = "{\"Status\": \"4000\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, invalid.length);
            exchange.getResponseBody().write(invalid);
            exchange.close();
        });
        assertThrows(IncorrectlyProvisioned.class, () -> dispatcher.hangUp(endpoint));
    }

    @Test
    void pushMeetingsSendsTheDisabledCalendarFirstThenTheEnabledOne() throws Exception {
        // With no push mode set on the endpoint, a push sends a single config set that disables
        // the calendar.
        assertTrue(dispatcher.pushMeetings(endpoint, new DialStyle(), List.of(), false));
        assertEquals(1, trio.configSets.size());
        assertEquals("0", trio.configSets.get(0).path("feature.exchangeCalendar.enabled").asText());

        // Switching to ENABLED makes one push send two config sets, the disabling one first and
        // then the enabling one. That takes the total from 1 to 3, with the enable at index 2.
        endpoint.setCalendarPushMode(CalendarPushMode.ENABLED);
        assertTrue(dispatcher.pushMeetings(endpoint, new DialStyle(), List.of(), false));
        assertEquals(3, trio.configSets.size());
        assertEquals("0", trio.configSets.get(1).path("feature.exchangeCalendar.enabled").asText());
        JsonNode enabled = trio.configSets.get(2);
        assertEquals("1", enabled.path("feature.exchangeCalendar.enabled").asText());
        assertEquals("https://127.0.0.1/", enabled.path("exchange.server.url").asText());
    }

    @Test
    void statusMapsToAndFromItsFakeHttpStatus() {
        // Every status must map to a fake HTTP code that maps back to it. This means no two
        // statuses may share a code.
        for (TrioStatus status : TrioStatus.values()) {
            assertEquals(status, TrioStatus.fromFakeHttpStatusCode(status.getFakeHttpStatusCode()));
        }
        assertEquals(TrioStatus.CALL_DOES_NOT_EXIST, TrioStatus.fromTrioErrorCode(4007));
        assertEquals(TrioStatus.DEVICE_BUSY, TrioStatus.fromTrioErrorCode(4001));
        // Codes with no TrioStatus map to null rather than throwing, both for Trio error codes and
        // for fake HTTP codes.
        assertNull(TrioStatus.fromTrioErrorCode(1234));
        assertNull(TrioStatus.fromFakeHttpStatusCode(404));
    }

    @Test
    void interceptorRaisesAnErrorBodyAsItsFakeHttpStatus() {
        EndpointTargetFactory targets = context.getBean(EndpointTargetFactory.class);
        // try-with-resources closes the client even when the assertion fails.
        try (AutoCloseableClient client = targets.newAutoCloseableClient()) {
            ClientErrorException e = assertThrows(ClientErrorException.class, () -> targets.forEndpoint(client, endpoint)
                    .register(new TrioErrorInterceptor(new ObjectMapper()))
                    .path("/api/v1/webCallControl/callStatus")
                    .request().get(JsonNode.class));
            assertEquals(TrioStatus.CALL_DOES_NOT_EXIST, TrioStatus.fromFakeHttpStatusCode(e.getResponse().getStatus()));
        }
    }
}
