/*
 * Turns receipt XML into header, content and footer sections and renders a receipt as fixed-width
 * text lines. parseXml hands each section node that is present to ReceiptSection.parseXml.
 * formatReceipt walks header, content and footer in that order, pads or truncates each line with
 * formatReceiptLine, and then rewraps the whole list to the same width.
 */
package com.adyen.xmlmessage;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Receipt extends com.adyen.posregister.Receipt {

    /**
     * The single width used both for padding in formatReceiptLine and for rewrapping in
     * formatReceipt.
     */
    public static final int CharactersPerReceiptLine = 28;

    public static Receipt parseXml(Node n) {

        Receipt receipt = new Receipt();

        // A missing section leaves its field unset rather than empty.
        if (XmlUtil.getNode(n, "header") != null) {
            receipt.setHeader(ReceiptSection.parseXml(XmlUtil.getNode(n, "header")));
        }

        if (XmlUtil.getNode(n, "content") != null) {
            receipt.setContent(ReceiptSection.parseXml(XmlUtil.getNode(n, "content")));
        }

        if (XmlUtil.getNode(n, "footer") != null) {
            receipt.setFooter(ReceiptSection.parseXml(XmlUtil.getNode(n, "footer")));
        }

        return receipt;
    }

    /**
     * A null receipt yields an empty list, and null sections are skipped. Lines keep their section
     * order.
     */
    public static List<String> formatReceipt(com.adyen.posregister.Receipt printObject) {

        List<String> result = new ArrayList<String>();

        if (printObject != null) {

            if (printObject.getHeader() != null) {
                for (com.adyen.posregister.ReceiptLine receiptLine : printObject.getHeader()) {
                    String line = Receipt.formatReceiptLine(receiptLine);
                    result.add(line);
                }
            }

            if (printObject.getContent() != null) {
                for (com.adyen.posregister.ReceiptLine receiptLine : printObject.getContent()) {
                    String line = Receipt.formatReceiptLine(receiptLine);
                    result.add(line);
                }
            }

            if (printObject.getFooter() != null) {
                for (com.adyen.posregister.ReceiptLine receiptLine : printObject.getFooter()) {
                    String line = Receipt.formatReceiptLine(receiptLine);
                    result.add(line);
                }
            }

            result = Text.rewrapLines(result, CharactersPerReceiptLine);
        }

        return result;
    }

    public static String formatReceiptLine(com.adyen.posregister.ReceiptLine receiptLine) {

        // A null line returns null, which formatReceipt adds to its list as-is before rewrapping.
        String result = null;

        if (receiptLine != null) {
            int nameLen = 0;
            String name = new String();
            if (!Text.isEmptyOrNull(receiptLine.getName())) {
                nameLen = receiptLine.getName().length();
                name = receiptLine.getName();
            }
            int valueLen = 0;
            String value = new String();
            if (!Text.isEmptyOrNull(receiptLine.getValue())) {
                valueLen = receiptLine.getValue().length();
                value = receiptLine.getValue();
            }
            // Number of spaces that pushes the value to the right edge. For example, name "Total"
            // (5) and value "10.00" (5) give 18 spaces and a 28-character line.
            int width = CharactersPerReceiptLine - nameLen - valueLen;

            // The +1 reserves at least one separating space. If name 20 plus value 8 plus 1 gives
            // 29, the two are joined by one space and cut to 28 characters, dropping the value's
            // last character.
            if ((nameLen + valueLen + 1) > CharactersPerReceiptLine) {
                result = name + " " + value;
                result = result.substring(0, CharactersPerReceiptLine);
                result += "\n";
            } else {
                String whitespace = new String();
                for (int i = 0; i < width; i++) {
                    whitespace += " ";
                }
                result = name + whitespace + value;
                // Every formatted line ends with a newline, in both branches.
                result += "\n";
            }
        }

        return result;
    }
}
