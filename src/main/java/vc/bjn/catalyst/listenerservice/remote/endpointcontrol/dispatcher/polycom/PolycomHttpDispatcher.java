/*
 * Shared support for Polycom dispatchers. It fills Trio and VideoOS calendar configs so the
 * endpoint's calendar points at this service's host, and both config paths resolve that address
 * the same way. It also keeps a per-endpoint record of what was last pushed, so callers can skip
 * unchanged pushes. The record lives in memory in this dispatcher instance and is shared between
 * threads through a ConcurrentHashMap.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

import vc.bjn.catalyst.common.LocalHostResolver;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.trio.TrioCalendarConfig;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos.VideoosCalendarConfig;

/**
 * Base of the Polycom dispatchers: points an endpoint's calendar at this service and remembers
 * which meetings each endpoint was last given.
 */
public abstract class PolycomHttpDispatcher<S> extends AbstractHttpDispatcher<S> {

    /**
     * Empty by default; a blank value makes calendarServerAddress fall back to this machine's
     * address.
     */
    @Value("${tcp.server.host:}")
    private String tcpServerHost;

    /** The meetings and dial style last pushed, by endpoint id. */
    private final Map<String, List<Object>> lastPushedMeetings = new ConcurrentHashMap<>();

    protected void populateCalendarConfig(final Endpoint endpoint, final TrioCalendarConfig config, final boolean enabled)
            throws UnknownHostException {
        config.setEnabled(enabled);
        // The Trio gets a full URL, always https with a trailing slash; VideoOS below gets only
        // the address, with TLS as a separate flag.
        config.setServerUrl("https://" + calendarServerAddress() + "/");
    }

    protected void populateCalendarConfig(final Endpoint endpoint, final VideoosCalendarConfig config, final boolean enabled,
            final boolean useTls) throws UnknownHostException {
        config.setEnabled(enabled);
        config.setServerAddress(calendarServerAddress());
        config.setUseTls(useTls);
    }

    /**
     * True when the meetings or the dial style differ from what was last pushed to the endpoint;
     * these are then remembered as pushed.
     */
    protected boolean shouldUpdateMeetings(final Endpoint endpoint, final DialStyle dialStyle, final List<Meeting> meetings) {
        // Only the passcode separator stands for the dial style, so a change elsewhere in
        // DialStyle does not count as different. The meetings are copied so later changes to the
        // caller's list leave the stored record alone. Comparison uses each Meeting's equals, in
        // list order.
        List<Object> pushed = Arrays.asList(dialStyle.getPasscodeSeparator(), new ArrayList<>(meetings));
        // put stores the new record and returns the old one in a single step. On the first call
        // for an endpoint the old value is null, so the result is true. The record is replaced
        // even when the answer is false.
        return !pushed.equals(lastPushedMeetings.put(endpoint.getId(), pushed));
    }

    /** tcp.server.host when it is set, else this machine's address. */
    private String calendarServerAddress() throws UnknownHostException {
        // The configured host is looked up by DNS on every call and sent as a numeric address; a
        // name that doesn't resolve throws UnknownHostException out of both populateCalendarConfig
        // methods.
        return StringUtils.isNotBlank(tcpServerHost) ? InetAddress.getByName(tcpServerHost).getHostAddress() : LocalHostResolver.getHostAddress();
    }
}
