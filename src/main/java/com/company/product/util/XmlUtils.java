package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.StringWriter;
import java.util.Objects;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public final class XmlUtils {

    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

    private XmlUtils() {
    }

    /** A new document builder. */
    public static DocumentBuilder getDocumentBuilder() {
        try {
            synchronized (FACTORY) {
                return FACTORY.newDocumentBuilder();
            }
        } catch (ParserConfigurationException ex) {
            throw CommonException.build(ex);
        }
    }

    /** Nothing to do: every builder is new. */
    public static void retrieve(DocumentBuilder builder) {
    }

    /** The node as XML text, without the XML declaration. */
    public static String nodeToString(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException ex) {
            throw CommonException.build(ex);
        }
    }

    /** The first element child of the node, or null. */
    public static Node getChildNode(Node node) {
        return Objects.isNull(node) ? null : element(node.getFirstChild());
    }

    /** The next element sibling of the node, or null. */
    public static Node getNextNode(Node node) {
        return Objects.isNull(node) ? null : element(node.getNextSibling());
    }

    private static Node element(Node node) {
        while (Objects.nonNull(node) && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return node;
    }

    /** The attribute converted by the function, or null if the node has no such attribute. */
    public static <T> T getAttribute(Node node, String name, Function<String, T> converter) {
        if (Objects.isNull(node.getAttributes())) {
            return null;
        }
        Node attribute = node.getAttributes().getNamedItem(name);
        return Objects.isNull(attribute) ? null : converter.apply(attribute.getNodeValue());
    }
}
