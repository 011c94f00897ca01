/*
 * Builds a receipt line from the child elements of one XML node, replacing anything absent or
 * unusable with a default so every field is set: empty strings for the texts, 0 for position and
 * Normal for format.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Node;

public class ReceiptLine extends com.adyen.posregister.ReceiptLine {
	
	/**
	 * Parses ReceiptLine from the XML, does not validate
	 */
	public static ReceiptLine parseXml(Node node) {
		ReceiptLine receiptLine = new ReceiptLine();
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(node, "name")))
        	receiptLine.setName(XmlUtil.getElementValue(node, "name"));
        else
        	receiptLine.setName("");
        
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(node, "key")))
    		 receiptLine.setKey(XmlUtil.getElementValue(node, "key"));
        else
        	receiptLine.setKey("");
        
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(node, "value")))
    		 receiptLine.setValue(XmlUtil.getElementValue(node, "value"));
        else
        	receiptLine.setValue("");
        
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(node, "abbreviation")))
    		 receiptLine.setAbbreviation(XmlUtil.getElementValue(node, "abbreviation"));
        else
        	receiptLine.setAbbreviation("");
        
        try {
        	// Integer.valueOf throws on a missing or non-numeric position, which the catch turns
        	// into 0.
        	receiptLine.setPosition(Integer.valueOf(XmlUtil.getElementValue(node, "position")));
        } catch (Exception e) {
        	receiptLine.setPosition(0);        	
        }     
        
        try {
        	// Only the exact text "true" gives true; a missing element or any other text, such as
        	// "TRUE", gives false. The catch's true is reached only if the lookup itself throws.
        	receiptLine.setMustPrint("true".equals(XmlUtil.getElementValue(node, "mustPrint")));
        } catch (Exception e) {
        	receiptLine.setMustPrint(true);        	
        }          
        
        try {
        	// The enum lookup is case-sensitive; a missing value or an unknown name throws and
        	// falls back to Normal.
        	receiptLine.setFormat(com.adyen.posregister.ReceiptLine.Format.valueOf(XmlUtil.getElementValue(node, "format")));
        } catch (Exception e) {
        	receiptLine.setFormat(com.adyen.posregister.ReceiptLine.Format.Normal);
        }
        
        return receiptLine;
	}
}
