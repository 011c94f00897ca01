package com.adyen.xmlmessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One section of a receipt (header, content or footer).
 */
public class ReceiptSection {

    /**
     * Every child element of the section node is one line, parsed by ReceiptLine.parseXml, in
     * document order. Text between the elements is skipped. A section without lines gives an empty
     * list.
     */
    public static List<com.adyen.posregister.ReceiptLine> parseXml(Node n) {
        List<com.adyen.posregister.ReceiptLine> lines = new ArrayList<com.adyen.posregister.ReceiptLine>();

        NodeList children = n.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                lines.add(ReceiptLine.parseXml(child));
            }
        }

        return lines;
    }
}
