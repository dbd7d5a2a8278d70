package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.radvision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standins.ScopiaStandIn;
import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemResponseException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.ListenerService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.StandInEndpoints;

class RadvisionTcpScopiaXtDispatcherTest {

    private static AnnotationConfigApplicationContext context;
    private static RadvisionTcpScopiaXtDispatcher dispatcher;
    private ScopiaStandIn scopia;
    private Endpoint endpoint;

    @BeforeAll
    static void startContext() {
        // The property is set only for the duration of createContext and cleared afterwards, so it
        // does not leak into other test classes.
        System.setProperty("tcp.server.host", "127.0.0.1");
        context = ListenerService.createContext();
        System.clearProperty("tcp.server.host");
        dispatcher = context.getBean(RadvisionTcpScopiaXtDispatcher.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @BeforeEach
    void startEndpoint() throws Exception {
        // Port 0 picks a free port, read back from the ServerSocket with getLocalPort.
        scopia = ScopiaStandIn.start(0);
        endpoint = StandInEndpoints.at(ControlProtocol.RADVISION_TCP_SCOPIA, scopia.server.getLocalPort());
    }

    @AfterEach
    void stopEndpoint() throws Exception {
        scopia.server.close();
    }

    @Test
    void dialsOnlyWhileNoCallIsUpWithTheEndpointsProtocol() throws Exception {
        endpoint.setSignalingProtocol(SignalingProtocol.H323);
        dispatcher.dial(endpoint, "1234");
        dispatcher.dial(endpoint, "5678");
        assertEquals(1, scopia.calls);
        assertEquals("1234", scopia.number);
        endpoint.setSignalingProtocol(null);
        assertEquals(SignalingProtocol.H323, dispatcher.fetchSignalingProtocol(endpoint));
    }

    @Test
    void stateMuteAndHangUp() throws Exception {
        // With no call placed and no protocol set on the endpoint, the lookup gives SIP.
        assertEquals(SignalingProtocol.SIP, dispatcher.fetchSignalingProtocol(endpoint));
        dispatcher.dial(endpoint, "1234@example.com");
        dispatcher.setMicrophoneMuted(endpoint, true);
        CallState state = dispatcher.getCallState(endpoint);
        assertTrue(state.isCallActive());
        assertTrue(state.isMicrophoneMuted());

        // Unmuting before the hang-up lets the final state show both the call and the mute as off.
        dispatcher.setMicrophoneMuted(endpoint, false);
        dispatcher.hangUp(endpoint);
        state = dispatcher.getCallState(endpoint);
        assertFalse(state.isCallActive());
        assertFalse(state.isMicrophoneMuted());
    }

    @Test
    void pushMeetingsSetsOrClearsTheManagementAddress() throws Exception {
        endpoint.setCalendarPushMode(CalendarPushMode.ENABLED);
        assertTrue(dispatcher.pushMeetings(endpoint, new DialStyle(), List.of(), false));
        assertEquals("127.000.000.001", scopia.managementAddress);

        endpoint.setCalendarPushMode(null);
        assertTrue(dispatcher.pushMeetings(endpoint, new DialStyle(), List.of(), false));
        assertEquals("000.000.000.000", scopia.managementAddress);
    }

    @Test
    void errorReplyNamesTheRequestAndAClosedPortIsReported() throws Exception {
        ExternalSystemResponseException e = assertThrows(ExternalSystemResponseException.class, () -> dispatcher.hangUp(endpoint));
        assertTrue(e.getMessage().startsWith("Scopia endpoint failed to execute AT command CD"));

        scopia.server.close();
        assertThrows(ExternalSystemResponseException.class, () -> dispatcher.getCallState(endpoint));
    }

    @Test
    void aFailedInitialisationClosesTheConnection() throws Exception {
        // A loopback socket with a backlog of 1 that never replies. It stands in for a device that
        // accepts the connection but does not answer the init message.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            endpoint.setControlPort(silent.getLocalPort());
            // On a background thread: accept one connection and read up to the first carriage
            // return, which ends the init message. Then shut down output so the dispatcher sees
            // end of stream instead of a reply. Finally wait up to 5 seconds for the dispatcher to
            // close its side.
            Future<Integer> afterInit = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket socket = silent.accept()) {
                    InputStream in = socket.getInputStream();
                    // The loop also stops on -1, so the thread cannot spin if the dispatcher
                    // disconnects before sending a full line.
                    for (int next = in.read(); next != '\r' && next >= 0; next = in.read()) {
                    }
                    socket.shutdownOutput(); // the init message gets no reply
                    socket.setSoTimeout(5_000);
                    // read returns -1 only when the dispatcher has closed the socket. If it keeps
                    // the socket open, the read times out after 5 seconds and the future fails
                    // instead.
                    return in.read();
                }
            });
            assertThrows(ExternalSystemResponseException.class, () -> dispatcher.getCallState(endpoint));
            // get() waits for the thread. An exception there, including the read timeout, makes
            // the test fail.
            assertEquals(-1, afterInit.get());
        }
    }

    @Test
    void messagesSerialiseAndParse() throws Exception {
        // serialize writes "AT", then the family and subtype letters, then each argument as is
        // with no separators. Here "CM" is followed by "1", "8", "6" and the address.
        ScopiaMessage call = new ScopiaMessage(MessageTypes.CallControl.MAKE_A_CALL, "1", "8", "6", "1234@example.com");
        assertEquals("ATCM186" + "1234@example.com", new String(call.serialize(), StandardCharsets.US_ASCII));

        // Parsing reads the first byte as the family, the second as the subtype and the rest as
        // message data. "CS102" gives CALL_CONTROL, 'S' and "102".
        ScopiaMessage status = new ScopiaMessage("CS102".getBytes(StandardCharsets.US_ASCII));
        assertEquals(MessageTypes.Family.CALL_CONTROL, status.getFamily());
        assertEquals('S', status.getSubType());
        assertEquals("102", status.getMessageData());

        // An "ER" message names the failed request by its family and subtype letters. For
        // "ERKM07", 'K' gives CONTROL_AND_INDICATION and 'M' is the subtype.
        ScopiaMessage error = new ScopiaMessage("ERKM07".getBytes(StandardCharsets.US_ASCII));
        assertTrue(ScopiaException.isErrorMessage(error));
        assertFalse(ScopiaException.isErrorMessage(status));
        ScopiaException exception = ScopiaException.create(error);
        assertEquals(MessageTypes.Family.CONTROL_AND_INDICATION, exception.getRequestMessageFamily());
        assertEquals('M', exception.getRequestSubType());

        // One byte is too short to hold a family and subtype, and "ZZ" has no known family. Both
        // raise ParsingException.
        assertThrows(ParsingException.class, () -> new ScopiaMessage("?".getBytes(StandardCharsets.US_ASCII)));
        assertThrows(ParsingException.class, () -> new ScopiaMessage("ZZ".getBytes(StandardCharsets.US_ASCII)));
    }
}
