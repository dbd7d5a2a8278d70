// Stand-in for a Cisco CE room system's HTTP XML API (a device, which cannot be had here). It keeps
// its status and configuration documents and its macros in memory, changes them as the commands
// it is sent say, and answers a command it does not know with status="Error".
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class CiscoStandIn {

    private static final String ROOT_ATTRIBUTES = " product=\"Cisco Codec\" version=\"ce9.15.0\" apiVersion=\"4\"";

    public HttpServer server;
    public final Document status = parse("<Status" + ROOT_ATTRIBUTES + "><Audio><Microphones><Mute>Off</Mute></Microphones></Audio>"
            + "<SystemUnit><ProductId>Cisco Codec Stand-in</ProductId><Software><Version>ce9.15.0</Version>"
            + "<ReleaseDate>2021-06-01</ReleaseDate></Software></SystemUnit>"
            + "<SIP><Registration><Status>Inactive</Status></Registration></SIP></Status>");
    public final Document configuration = parse("<Configuration" + ROOT_ATTRIBUTES + "><SystemUnit><Name>Board Room</Name></SystemUnit>"
            + "<NetworkServices><SIP><Mode>On</Mode></SIP></NetworkServices><SIP><Authentication><UserName/></Authentication><URI/></SIP>"
            + "<UserInterface><CustomMessage/><OSD><HalfwakeMessage/></OSD></UserInterface></Configuration>");
    /** Each command received, as its path ("Call Disconnect"), or "Configuration" for a configuration. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** The last bookings document received. */
    public volatile Document bookings;
    private final Map<String, String> macros = new LinkedHashMap<>();
    private final Map<String, Boolean> activeMacros = new LinkedHashMap<>();

    /** Usage: CiscoStandIn PORT USERNAME PASSWORD */
    public static void main(final String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }

    public static CiscoStandIn start(final int port, final String username, final String password) throws IOException {
        CiscoStandIn standIn = new CiscoStandIn();
        standIn.server = HttpStandIn.start(port, username, password, standIn::handle);
        return standIn;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String location = exchange.getRequestURI().getQuery();
        if ("GET /getxml".equals(request) && "location=/Status".equals(location)) {
            respond(exchange, status);
        } else if ("GET /getxml".equals(request) && "location=/Configuration".equals(location)) {
            respond(exchange, configuration);
        } else if ("POST /bookingsputxml".equals(request)) {
            bookings = parse(HttpStandIn.body(exchange));
            respond(exchange, parse("<Bookings><Success/></Bookings>"));
        } else if ("POST /putxml".equals(request)) {
            Element root = parse(HttpStandIn.body(exchange)).getDocumentElement();
            if ("Configuration".equals(root.getTagName())) {
                commands.add("Configuration");
                merge(root, configuration.getDocumentElement());
                respond(exchange, parse("<Configuration><Success/></Configuration>"));
            } else {
                respond(exchange, command(root));
            }
        } else {
            HttpStandIn.respond(exchange, 404, "text/plain", "Not found");
        }
    }

    /** Carries out the command whose path ends at the element with command="True". */
    private Document command(final Element root) {
        List<String> path = new ArrayList<>();
        Element element = root;
        while (element != null && !"True".equals(element.getAttribute("command"))) {
            element = firstChild(element);
            if (element != null) {
                path.add(element.getTagName());
            }
        }
        String command = String.join(" ", path);
        commands.add(command);
        Document reply = parse("<Command/>");
        Element result = (Element) reply.getDocumentElement().appendChild(reply.createElement((path.isEmpty() ? "" : path.get(path.size() - 1)) + "Result"));
        result.setAttribute("status", "OK");
        switch (command) {
        case "Dial":
            Element call = child(status.getDocumentElement(), "Call");
            call.setAttribute("item", "1");
            child(call, "RemoteNumber").setTextContent(parameter(element, "Number"));
            String protocol = parameter(element, "Protocol").isEmpty() ? "sip" : parameter(element, "Protocol").toLowerCase();
            child(call, "CallbackNumber").setTextContent(protocol + ":" + parameter(element, "Number"));
            child(call, "Status").setTextContent("Connected");
            break;
        case "Call Disconnect":
            Element current = firstChild(status.getDocumentElement(), "Call");
            if (current != null) {
                status.getDocumentElement().removeChild(current);
            }
            break;
        case "Audio Microphones Mute":
        case "Audio Microphones Unmute":
            child(child(child(status.getDocumentElement(), "Audio"), "Microphones"), "Mute").setTextContent(command.endsWith("Unmute") ? "Off" : "On");
            break;
        case "Macros Macro Save":
            macros.put(parameter(element, "Name"), parameter(element, "body"));
            activeMacros.putIfAbsent(parameter(element, "Name"), false);
            break;
        case "Macros Macro Activate":
        case "Macros Macro Deactivate":
            activeMacros.put(parameter(element, "Name"), command.endsWith("Activate") && !command.endsWith("Deactivate"));
            break;
        case "Macros Macro Get":
            boolean withContent = "True".equals(parameter(element, "Content"));
            macros.forEach((name, content) -> {
                Element macro = (Element) result.appendChild(reply.createElement("Macro"));
                macro.appendChild(reply.createElement("Name")).setTextContent(name);
                macro.appendChild(reply.createElement("Active")).setTextContent(activeMacros.get(name) ? "True" : "False");
                if (withContent) {
                    macro.appendChild(reply.createElement("Content")).setTextContent(content);
                }
            });
            break;
        case "Macros Runtime Restart":
            break;
        default:
            result.setAttribute("status", "Error");
            result.appendChild(reply.createElement("Reason")).setTextContent("Unknown command: " + command);
        }
        return reply;
    }

    /** Copies each value in the source into the target, making elements (with their item) that are missing. */
    private static void merge(final Element source, final Element target) {
        for (Node node = source.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element from = (Element) node;
            Element to = null;
            for (Node candidate = target.getFirstChild(); candidate != null; candidate = candidate.getNextSibling()) {
                if (candidate instanceof Element && ((Element) candidate).getTagName().equals(from.getTagName())
                        && ((Element) candidate).getAttribute("item").equals(from.getAttribute("item"))) {
                    to = (Element) candidate;
                    break;
                }
            }
            if (to == null) {
                to = (Element) target.appendChild(target.getOwnerDocument().createElement(from.getTagName()));
                if (from.hasAttribute("item")) {
                    to.setAttribute("item", from.getAttribute("item"));
                }
            }
            if (firstChild(from) != null) {
                merge(from, to);
            } else {
                to.setTextContent(from.getTextContent());
            }
        }
    }

    private static String parameter(final Element command, final String name) {
        Element parameter = firstChild(command, name);
        return parameter != null ? parameter.getTextContent() : "";
    }

    private static Element child(final Element parent, final String name) {
        Element child = firstChild(parent, name);
        return child != null ? child : (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
    }

    private static Element firstChild(final Element parent, final String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element firstChild(final Element parent) {
        return firstChild(parent, null);
    }

    private static Document parse(final String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an XML document: " + xml, e);
        }
    }

    private static void respond(final HttpExchange exchange, final Document document) throws IOException {
        StringWriter xml = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
        } catch (Exception e) {
            throw new IOException(e);
        }
        HttpStandIn.respond(exchange, 200, "text/xml", xml.toString());
    }
}
