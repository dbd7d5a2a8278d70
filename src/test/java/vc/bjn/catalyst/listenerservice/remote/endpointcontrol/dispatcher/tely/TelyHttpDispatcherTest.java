/*
 * Drives TelyHttpDispatcher, taken from the application's Spring context, against a TelyStandIn
 * HTTP server on a free loopback port. Each test checks what the server recorded and what the
 * dispatcher reads back. The server, the context and the endpoint are created once and shared by
 * every test, so each test relies on endCall clearing the server's call afterwards. A dial stores
 * the request's JSON value in tely.call, which the tests inspect, and getCallState asks the
 * server's callstatus again each time. The last test goes through ListenerService.runCommand
 * instead, which reads the endpoint from a JSON file.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.ws.rs.ClientErrorException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standins.TelyStandIn;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.IncorrectlyProvisioned;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.ListenerService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.StandInEndpoints;

class TelyHttpDispatcherTest {

    private static AnnotationConfigApplicationContext context;
    private static TelyStandIn tely;
    private static TelyHttpDispatcher dispatcher;
    private static Endpoint endpoint;

    /**
     * A new directory for each test, which JUnit deletes afterwards; only the command-line test
     * writes to it.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        context = ListenerService.createContext();
        dispatcher = context.getBean(TelyHttpDispatcher.class);
        // Port 0 takes any free port, so the endpoint must get the bound port from the server's
        // address rather than from a fixed number.
        tely = TelyStandIn.start(0);
        endpoint = StandInEndpoints.at(ControlProtocol.TELY_HTTP, tely.server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        // Stops the server without waiting for open exchanges, then closes the context that owns
        // the dispatcher.
        tely.server.stop(0);
        context.close();
    }

    @AfterEach
    void endCall() {
        // Without this, a call left by one test would make the next test start in a call. The
        // server's mute flag is not reset here, but every call start sets it back to false.
        tely.call = null;
    }

    @Test
    void dialStartsASipCallThatStateReportsUnmuted() throws Exception {
        dispatcher.dial(endpoint, "room@example.com");
        assertEquals("room@example.com", tely.call.get("touri").asText());

        // The dispatcher reads this from the server's callstatus, which reports whether a call is
        // up and the mute flag of the current call id.
        CallState state = dispatcher.getCallState(endpoint);
        assertTrue(state.isCallActive());
        assertFalse(state.isMicrophoneMuted());
    }

    @Test
    void muteAndUnmuteShowInState() throws Exception {
        dispatcher.dial(endpoint, "room@example.com");
        // Each change is seen only through a fresh getCallState, so the state is read after each
        // one.
        dispatcher.setMicrophoneMuted(endpoint, true);
        assertTrue(dispatcher.getCallState(endpoint).isMicrophoneMuted());
        dispatcher.setMicrophoneMuted(endpoint, false);
        assertFalse(dispatcher.getCallState(endpoint).isMicrophoneMuted());
    }

    @Test
    void hangUpEndsTheCall() throws Exception {
        dispatcher.dial(endpoint, "room@example.com");
        dispatcher.hangUp(endpoint);
        // The server clears its call only on the end request, so null here shows that hangUp sent
        // it.
        assertNull(tely.call);
        assertFalse(dispatcher.getCallState(endpoint).isCallActive());
    }

    @Test
    void joinsAProductionMeetingNativelyWithAnEmptyPasscodeWhenItHasNone() throws Exception {
        Meeting meeting = Meeting.generateDocumentationExample();
        // tely.call.get returns null for a field that is absent, so the assertion fails unless the
        // passcode field is sent as an empty string.
        meeting.setPasscode(null);
        dispatcher.dialAndJoin(endpoint, "bjn.vc", meeting, new DialStyle());
        assertEquals("10990", tely.call.get("meetingid").asText());
        assertEquals("", tely.call.get("passcode").asText());
    }

    @Test
    void joinsAMeetingWithoutIdByDiallingItsDialString() throws Exception {
        Meeting meeting = Meeting.generateDocumentationExample();
        // Without a meeting id the dispatcher dials a URI instead; the expected touri is built
        // from the example meeting and the domain passed as the second argument.
        meeting.setMeetingId(null);
        dispatcher.dialAndJoin(endpoint, "bjn.vc", meeting, new DialStyle());
        assertEquals("10990.0000@bjn.vc", tely.call.get("touri").asText());
    }

    @Test
    void deviceErrorBecomesIncorrectlyProvisionedKeepingItsCause() {
        // No dial comes first, so the server answers the mute request with 409 and an error
        // message. The dispatcher must keep the JAX-RS client error as the cause and carry the
        // server's message text.
        IncorrectlyProvisioned e = assertThrows(IncorrectlyProvisioned.class, () -> dispatcher.setMicrophoneMuted(endpoint, true));
        assertInstanceOf(ClientErrorException.class, e.getCause());
        assertTrue(e.getMessage().contains("Not in a call"));
    }

    @Test
    void operationsTheProtocolLacksAreRefused() {
        // pushMeetings has no Tely counterpart, so it must throw rather than do nothing.
        assertThrows(UnsupportedOperationException.class, () -> dispatcher.pushMeetings(endpoint, new DialStyle(), List.of(), true));
    }

    @Test
    void startRunsCommandsAndFailsReadablyOnAnUnreachableEndpoint() throws Exception {
        Path endpointFile = dir.resolve("endpoint.json");
        // Written with the context's own ObjectMapper so that runCommand reads it back with the
        // same settings; runCommand returns 0 on success.
        Files.writeString(endpointFile, context.getBean(ObjectMapper.class).writeValueAsString(endpoint));
        assertEquals(0, ListenerService.runCommand(context, "dial", endpointFile.toString(), "room@example.com"));
        assertEquals("room@example.com", tely.call.get("touri").asText());

        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port that nothing in the test
        // listens on, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Files.writeString(endpointFile, context.getBean(ObjectMapper.class).writeValueAsString(StandInEndpoints.at(ControlProtocol.TELY_HTTP, closedPort)));
        // System.err is swapped to capture what runCommand prints and is put back in finally, so a
        // failed assertion cannot leave later output redirected.
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            assertEquals(1, ListenerService.runCommand(context, "hangup", endpointFile.toString()));
        } finally {
            System.setErr(stderr);
        }
        // The refused connection must reach the user as readable text, not only as exit code 1.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Connection refused"));
    }
}
