package vc.bjn.catalyst.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ControlProtocolTest {

    @Test
    void defaultCapabilitiesFollowTheProtocolGroups() {
        assertEquals(EnumSet.allOf(EndpointCapability.class), ControlProtocol.TANDBERG_HTTP.getDefaultCapabilities());
        assertEquals(EnumSet.of(EndpointCapability.JOIN, EndpointCapability.HANGUP, EndpointCapability.STATUS, EndpointCapability.CALENDAR_PUSH),
                ControlProtocol.POLYCOM_HTTP_REALPRESENCE_TRIO.getDefaultCapabilities());
        assertEquals(EnumSet.of(EndpointCapability.JOIN, EndpointCapability.HANGUP, EndpointCapability.STATUS,
                EndpointCapability.MUTE_MICROPHONE, EndpointCapability.CALENDAR_PUSH), ControlProtocol.RADVISION_TCP_SCOPIA.getDefaultCapabilities());
        assertEquals(EnumSet.of(EndpointCapability.JOIN, EndpointCapability.HANGUP, EndpointCapability.STATUS, EndpointCapability.MUTE_MICROPHONE),
                ControlProtocol.TELY_HTTP.getDefaultCapabilities());
    }

    @Test
    void onlyTandbergAndMeshPushPairingCodes() {
        assertEquals(List.of(ControlProtocol.TANDBERG_HTTP, ControlProtocol.MESH), ControlProtocol.withPairingCodePush());
    }
}
