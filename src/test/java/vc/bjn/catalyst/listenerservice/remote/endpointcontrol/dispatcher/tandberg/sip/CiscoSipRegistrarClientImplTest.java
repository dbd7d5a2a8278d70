package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Node;

import standins.CiscoStandIn;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SipProxyMode;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.ListenerService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.StandInEndpoints;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.EndpointTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergApiClient;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommandsImpl;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergEndpointState;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * No firmware dialect asks for SIP registration before one-button joins, so the registrar is given
 * commands that do, to reach its branches.
 */
class CiscoSipRegistrarClientImplTest {

    /**
     * The SIP username the registrar is expected to write for this endpoint. The deregister test
     * seeds it to mark the registration as the registrar's own.
     */
    private static final String OUR_USERNAME = "ep1@endpoints.relay.vendor.example";

    private static AnnotationConfigApplicationContext context;
    private static CiscoSipRegistrarClientImpl registrar;
    private CiscoStandIn cisco;
    private Endpoint endpoint;

    @BeforeAll
    static void startContext() throws Exception {
        context = ListenerService.createContext();
        registrar = context.getBean(CiscoSipRegistrarClientImpl.class);
        set("tandbergCommands", new TandbergCommandsImpl() {
            @Override
            public boolean doesObtpRequireSipRegistration(final TandbergEndpointState endpointState) {
                return true;
            }
        });
        set("tcpServerHost", "sip.example.test");
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @BeforeEach
    void startEndpoint() throws Exception {
        cisco = CiscoStandIn.start(0, "admin", "secret");
        endpoint = StandInEndpoints.at(ControlProtocol.TANDBERG_HTTP, cisco.server.getAddress().getPort());
    }

    @AfterEach
    void stopEndpoint() {
        cisco.server.stop(0);
    }

    @Test
    void registersAnInactiveEndpointAndGivesItAUri() throws Exception {
        // In AUTO mode an unregistered endpoint gets the username, proxy 1 set to the pinned host,
        // proxy 4 left empty and a SIP URI.
        endpoint.setRegisterToSipProxy(SipProxyMode.AUTO);
        registrar.configureSipProxyIfNecessary(endpoint, fetchState());
        assertEquals(OUR_USERNAME, configuration("SIP/Authentication/UserName"));
        assertEquals("sip.example.test", configuration("SIP/Proxy[@item='1']/Address"));
        assertEquals("", configuration("SIP/Proxy[@item='4']/Address"));
        assertEquals("BoardRoom", configuration("SIP/URI"));
    }

    @Test
    void deregistersWhenRegistrationIsNoLongerWanted() throws Exception {
        // The username already matches ours, and the endpoint's register mode is left as built.
        // The registrar takes it as a registration it no longer wants and blanks both the username
        // and proxy 1.
        XmlUtils.findNodesByXPath(cisco.configuration, "/Configuration/SIP/Authentication/UserName", false).get(0).setTextContent(OUR_USERNAME);
        registrar.configureSipProxyIfNecessary(endpoint, fetchState());
        assertEquals("", configuration("SIP/Authentication/UserName"));
        assertEquals("", configuration("SIP/Proxy[@item='1']/Address"));
    }

    @Test
    void leavesARegisteredEndpointAlone() throws Exception {
        // A Registered status means no Configuration command is sent. The same holds once the
        // status node is removed altogether.
        Node status = XmlUtils.findNodesByXPath(cisco.status, "/Status/SIP/Registration/Status", false).get(0);
        status.setTextContent("Registered");
        endpoint.setRegisterToSipProxy(SipProxyMode.AUTO);
        registrar.configureSipProxyIfNecessary(endpoint, fetchState());
        assertFalse(cisco.commands.contains("Configuration"));

        status.getParentNode().removeChild(status);
        registrar.configureSipProxyIfNecessary(endpoint, fetchState());
        assertFalse(cisco.commands.contains("Configuration"));
    }

    private TandbergEndpointState fetchState() {
        TandbergApiClient apiClient = context.getBean(TandbergApiClient.class);
        try (AutoCloseableClient client = context.getBean(EndpointTargetFactory.class).newAutoCloseableClient()) {
            TandbergEndpointState state = new TandbergEndpointState();
            state.status = apiClient.fetchState(client, endpoint, "/Status");
            state.configuration = apiClient.fetchState(client, endpoint, "/Configuration");
            return state;
        }
    }

    private String configuration(final String path) {
        return XmlUtils.findNodesByXPath(cisco.configuration, "/Configuration/" + path, false).get(0).getTextContent();
    }

    /**
     * Writes a private field on the shared registrar bean by reflection. The change lasts for
     * every test in the class, since the context is built once.
     */
    private static void set(final String field, final Object value) throws Exception {
        Field declared = CiscoSipRegistrarClientImpl.class.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(registrar, value);
    }
}
