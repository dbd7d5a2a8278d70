package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XML document of an xCommand or xConfiguration. Path elements nest; an index becomes
 * the attribute item on the element before it; parameters and a body become child elements of the
 * last path element, which carries command="True" in a command. For example
 * xCommand("Call", "Disconnect") gives &lt;Command&gt;&lt;Call&gt;&lt;Disconnect command="True"/&gt;&lt;/Call&gt;&lt;/Command&gt;.
 */
public final class TandbergCommandBuilder {

    private final Document document;
    private final boolean isCommand;
    private Element current;

    private TandbergCommandBuilder(final String rootName, final boolean isCommand, final String... path) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        this.isCommand = isCommand;
        current = (Element) document.appendChild(document.createElement(rootName));
        for (String name : path) {
            path(name);
        }
    }

    public static TandbergCommandBuilder xCommand(final String... path) {
        return new TandbergCommandBuilder("Command", true, path);
    }

    public static TandbergCommandBuilder xConfiguration(final String... path) {
        return new TandbergCommandBuilder("Configuration", false, path);
    }

    public TandbergCommandBuilder path(final String name) {
        current = (Element) current.appendChild(document.createElement(name));
        return this;
    }

    public TandbergCommandBuilder path(final int item) {
        current.setAttribute("item", String.valueOf(item));
        return this;
    }

    public TandbergCommandBuilder parameter(final String name, final String value) {
        current.appendChild(document.createElement(name)).setTextContent(value);
        return this;
    }

    /** A multi-line body, such as a macro script or a certificate. */
    public TandbergCommandBuilder body(final String body) {
        return parameter("body", body);
    }

    public Document build() {
        if (isCommand) {
            current.setAttribute("command", "True");
        }
        return document;
    }
}
