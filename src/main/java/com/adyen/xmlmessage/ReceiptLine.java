/*
 * Builds a receipt line from an XML node and fills every field with a default when its element is
 * missing or unusable. An empty or missing name, key, value or abbreviation becomes an empty
 * string. Position falls back to 0 when its text is not an integer. Format falls back to Normal
 * when the text names no Format constant.
 */
package com.adyen.xmlmessage;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Node;

public class ReceiptLine extends com.adyen.posregister.ReceiptLine {

    public static ReceiptLine parseXml(Node n) {
        ReceiptLine receiptLine = new ReceiptLine();

        // name
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(n, "name"))) {
            receiptLine.setName(XmlUtil.getElementValue(n, "name"));
        } else {
            receiptLine.setName("");
        }

        // key
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(n, "key"))) {
            receiptLine.setKey(XmlUtil.getElementValue(n, "key"));
        } else {
            receiptLine.setKey("");
        }

        // value
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(n, "value"))) {
            receiptLine.setValue(XmlUtil.getElementValue(n, "value"));
        } else {
            receiptLine.setValue("");
        }

        // abbreviation
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(n, "abbreviation"))) {
            receiptLine.setAbbreviation(XmlUtil.getElementValue(n, "abbreviation"));
        } else {
            receiptLine.setAbbreviation("");
        }

        try {
            receiptLine.setPosition(Integer.valueOf(XmlUtil.getElementValue(n, "position")));
        } catch (Exception ex) {
            receiptLine.setPosition(0);
        }

        try {
            boolean value = false;
            // Only the exact text "true" sets mustPrint; any other value, or a missing one, gives
            // false. The catch fallback of true is reached only if the lookup itself throws.
            if ("true".equals(XmlUtil.getElementValue(n, "mustPrint"))) {
                value = true;
            }
            receiptLine.setMustPrint(value);
        } catch (Exception ex) {
            receiptLine.setMustPrint(true);
        }

        // format
        try {
            receiptLine.setFormat(Format.valueOf(XmlUtil.getElementValue(n, "format")));
        } catch (Exception ex) {
            receiptLine.setFormat(Format.Normal);
        }

        return receiptLine;
    }
}
