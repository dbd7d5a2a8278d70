// Stand-in for the maker's XML helper library, which cannot be had here.
package vc.bjn.helios.common.marshal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * The nodes that the XPath query selects under the node, in document order; an empty list when
     * none. With namespaceAware, every prefix in the query (such as "t:") stands for the namespace
     * of the document element. A null query finds no nodes.
     */
    public static List<Node> findNodesByXPath(final Node node, final String query, final boolean namespaceAware) {
        if (query == null) {
            return new ArrayList<>();
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        if (namespaceAware) {
            Document document = node instanceof Document ? (Document) node : node.getOwnerDocument();
            String namespace = document.getDocumentElement().getNamespaceURI();
            xpath.setNamespaceContext(new NamespaceContext() {
                @Override
                public String getNamespaceURI(final String prefix) {
                    return namespace != null ? namespace : XMLConstants.NULL_NS_URI;
                }

                @Override
                public String getPrefix(final String namespaceURI) {
                    return null;
                }

                @Override
                public Iterator<String> getPrefixes(final String namespaceURI) {
                    return null;
                }
            });
        }
        try {
            NodeList found = (NodeList) xpath.evaluate(query, node, XPathConstants.NODESET);
            List<Node> nodes = new ArrayList<>(found.getLength());
            for (int i = 0; i < found.getLength(); i++) {
                nodes.add(found.item(i));
            }
            return nodes;
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad XPath query " + query, e);
        }
    }
}
