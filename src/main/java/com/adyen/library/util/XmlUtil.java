/*
 * Parses XML strings into DOM documents and finds elements by name through a depth-first walk,
 * returning either the node or its text content. Element names are compared after removePrefix
 * strips a short namespace prefix, so "ns2:Fault" is compared as "Fault". The Document overloads
 * start from the document's first child and hand off to the recursive Node overloads. In debug
 * builds, a pretty-printed copy of an XML string can also be logged.
 */
package com.adyen.library.util;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.util.Text;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {

    private final static String tag = "adyen-lib-" + XmlUtil.class.getSimpleName();

    /**
     * Runs only in debug builds and for non-empty input. An identity transform re-serializes the
     * XML with two-space indentation. On failure the error is reported and the placeholder "xml"
     * is logged instead.
     */
    public static void logPrettyXml(String xml) {
        if (AdyenBuildConfig.DEBUG && !Text.isEmptyOrNull(xml)) {
            String xmlPretty = "xml";

            try {
                Source xmlInput = new StreamSource(new StringReader(xml));
                StringWriter stringWriter = new StringWriter();
                StreamResult xmlOutput = new StreamResult(stringWriter);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();

                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(xmlInput, xmlOutput);
                xmlPretty = xmlOutput.getWriter().toString();
            } catch (Exception e) {
                LogDiagnose.e(tag, "XML could not be formatted: ", e, false);
            }

            Log.d(tag, "XML formatted\n" + xmlPretty);
        }
    }

    /**
     * Returns a Document typed as Object, so callers cast it. Null comes back for null or empty
     * input and for any parse or configuration failure, each of which is logged through
     * LogDiagnose.
     */
    public static Object parseXml(String xml) {
        Document document = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }

        if (xml != null && !"".equals(xml)) {
            try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xml));

                document = db.parse(is);
            } catch (ParserConfigurationException e) {
                LogDiagnose.e(tag, "", e, false);
            } catch (SAXException e) {
                LogDiagnose.e(tag, "", e, false);
            } catch (IOException e) {
                LogDiagnose.e(tag, "", e, false);
            }
        }

        return document;
    }

    /**
     * Starts at the document's first child, normally the root element. Only that node's
     * descendants are searched, so the first child itself is never compared.
     */
    public static Node getNode(Document document, String elementName) {
        Node node = null;
        NodeList nodeList = null;
        if (document != null) {
            nodeList = document.getChildNodes();

            if (nodeList != null && nodeList.getLength() != 0) {
                node = getNode(nodeList.item(0), elementName);
            }
        }

        Log.i(tag, "node done 1");
        return node;
    }

    /**
     * Pre-order depth-first search: each child is compared before its subtree is searched, so the
     * first match in document order is returned, or null if there is none. Recursion depth equals
     * the tree depth, and elementName must be non-null.
     */
    public static Node getNode(Node node, String elementName) {
        NodeList nodeList = null;
        if (node != null) {
            nodeList = node.getChildNodes();

            if (nodeList != null && nodeList.getLength() != 0) {
                for (int j = 0; j < nodeList.getLength(); j++) {

                    Node n = nodeList.item(j);

                    if (elementName.equals(removePrefix(n.getNodeName()))) {
                        return n;
                    } else {
                        if (n.hasChildNodes()) {
                            n = getNode(n, elementName);
                            if (n != null) {
                                return n;
                            }
                        }
                    }
                }

            }
        }

        return null;
    }

    public static String getElementValue(Document document, String elementName) {
        String result = "";
        NodeList nodeList = null;
        if (document != null) {
            nodeList = document.getChildNodes();

            if (nodeList != null && nodeList.getLength() != 0) {
                result = getElementValue(nodeList.item(0), elementName);
            }
        }

        return result;
    }

    /**
     * Walks the tree the same way as getNode but returns the text content of the match, including
     * all its descendants. A direct child that matches is returned even if its text is empty. An
     * empty result from a deeper subtree is passed over and the search continues. No match yields
     * an empty string.
     */
    public static String getElementValue(Node node, String elementName) {
        String result = "";
        NodeList nodeList = null;
        if (node != null) {
            nodeList = node.getChildNodes();

            if (nodeList != null && nodeList.getLength() != 0) {
                for (int j = 0; j < nodeList.getLength(); j++) {
                    Node n = nodeList.item(j);

                    if (elementName.equals(removePrefix(n.getNodeName()))) {
                        result = n.getTextContent();
                        return n.getTextContent();
                    } else {
                        if (n.hasChildNodes()) {
                            result = getElementValue(n, elementName);
                            // stop at the first value found in a subtree
                            if (result != null && result.length() > 0) {
                                return result;
                            }
                        }
                    }
                }

            }
        }

        return result;
    }

    /**
     * Strips a prefix only when the first colon is at index 2 or 3: "env:Body" becomes "Body",
     * while "soap:Body" and "S:Body" stay unchanged and will not match "Body". Null passes
     * through.
     */
    public static String removePrefix(String elementName) {
        if (elementName != null) {
            int index = elementName.indexOf(":");
            if (index == 2) {
                elementName = elementName.substring(3, elementName.length());
            } else if (index == 3) {
                elementName = elementName.substring(4, elementName.length());
            }
        }
        return elementName;
    }
}
