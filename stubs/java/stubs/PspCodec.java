package stubs;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading and writing for the payment backend stand-in (see Backend): SOAP requests in, compact
 * SOAP answers and faults out, and a tiny JSON reader/writer for the cash call. Answers carry no
 * whitespace between elements, because the app's list parsers take every child node.
 */
final class PspCodec {

    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private PspCodec() {
    }

    /** The first element inside the SOAP Body: the operation. Prefixes are ignored (local names). */
    static Element operation(byte[] body) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        for (Element e : all(doc.getDocumentElement(), "Body")) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    return (Element) n;
                }
            }
        }
        throw new IllegalArgumentException("no operation inside the SOAP Body");
    }

    static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** Every descendant element of scope with this local name, in document order. */
    static List<Element> all(Element scope, String name) {
        List<Element> found = new ArrayList<>();
        NodeList list = scope.getElementsByTagName("*");
        for (int i = 0; i < list.getLength(); i++) {
            if (local(list.item(i)).equals(name)) {
                found.add((Element) list.item(i));
            }
        }
        return found;
    }

    /** Text of the first descendant with this local name, or "" when there is none. */
    static String text(Element scope, String name) {
        List<Element> found = all(scope, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent();
    }

    /** Text of the first direct child element with this local name, or "" when there is none. */
    static String childText(Element scope, String name) {
        for (Node n = scope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && local(n).equals(name)) {
                return n.getTextContent();
            }
        }
        return "";
    }

    /** The namespace URI the element's prefix is bound to, looked up through its ancestors. */
    static String namespace(Element e) {
        String name = e.getNodeName();
        String attr = name.contains(":") ? "xmlns:" + name.substring(0, name.indexOf(':')) : "xmlns";
        for (Node n = e; n instanceof Element; n = n.getParentNode()) {
            if (((Element) n).hasAttribute(attr)) {
                return ((Element) n).getAttribute(attr);
            }
        }
        return "";
    }

    /** An answer to op, in the request's own namespace, holding inner inside a result element. */
    static String answer(Element op, String inner) {
        String ns = namespace(op);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><"
                + local(op) + "Response" + (ns.isEmpty() ? "" : " xmlns=\"" + esc(ns) + "\"") + "><result>" + inner
                + "</result></" + local(op) + "Response></soap:Body></soap:Envelope>";
    }

    static String fault(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
                + "\"><soap:Body><soap:Fault><faultcode>soap:" + code + "</faultcode><faultstring>" + esc(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    /** One element with escaped text; nothing at all for a null value. */
    static String el(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A flat JSON object from name/value pairs; values are written as strings. */
    static String json(String... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The value of a string or number member of a JSON object, or null when absent. inside names an
     * object member to look in first (e.g. "amount"); only flat objects are looked into.
     */
    static String jsonValue(String json, String inside, String name) {
        if (inside != null) {
            Matcher object = Pattern.compile("\"" + inside + "\"\\s*:\\s*\\{([^{}]*)\\}").matcher(json);
            if (!object.find()) {
                return null;
            }
            json = object.group(1);
        }
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        if (m.group(1) == null) {
            return m.group(2);
        }
        StringBuilder sb = new StringBuilder();
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        while (escape.find()) {
            String e = escape.group(1);
            String c = e.length() > 1 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e.equals("r") ? "\r" : e;
            escape.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        return escape.appendTail(sb).toString();
    }
}
