/*
 * Turns receipt XML into a receipt object and renders such a receipt as fixed-width text lines.
 * parseXml fills up to three sections, header, content and footer, each only when its element
 * exists. formatReceipt walks those sections in that order and passes each line through
 * formatReceiptLine. It then hands the collected lines to Text.rewrapLines with the width of 28
 * characters held in CharactersPerReceiptLine.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Receipt extends com.adyen.posregister.Receipt {
     
    public static final int CharactersPerReceiptLine = 28;

	/**
	 * Parses Receipt from the XML, does not validate
	 */
	public static com.adyen.posregister.Receipt parseXml(Node node) {

		// Creates the base receipt type, not this subclass; a section whose element is absent is
		// left unset.
		com.adyen.posregister.Receipt receipt = new com.adyen.posregister.Receipt();
        
        if (XmlUtil.getNode(node, "header") != null) {
            receipt.setHeader(ReceiptSection.parseXml(XmlUtil.getNode(node, "header")));
        } 
        
        if (XmlUtil.getNode(node, "content") != null) {
            receipt.setContent(ReceiptSection.parseXml(XmlUtil.getNode(node, "content")));
        } 
        
        if (XmlUtil.getNode(node, "footer") != null) {
            receipt.setFooter(ReceiptSection.parseXml(XmlUtil.getNode(node, "footer")));
        }
        return receipt;
	}
	
	/**
	 * Formats a receipt (returned by the server) into multiple lines of text.
	 * @param receipt
	 * @return List of formatted lines
	 */
	public static List<String> formatReceipt(com.adyen.posregister.Receipt receipt) {
		
		List<String> result = new ArrayList<String>();
		
		// A null receipt gives an empty list, without calling rewrapLines.
		if (receipt != null) {
			
			if (receipt.getHeader() != null)
				for (com.adyen.posregister.ReceiptLine receiptLine : receipt.getHeader()) {
					result.add(formatReceiptLine(receiptLine));
				}
			
			if (receipt.getContent() != null)
				for (com.adyen.posregister.ReceiptLine receiptLine : receipt.getContent()) {
					result.add(formatReceiptLine(receiptLine));
				}
			
			if (receipt.getFooter() != null)		
				for (com.adyen.posregister.ReceiptLine receiptLine : receipt.getFooter()) {
					result.add(formatReceiptLine(receiptLine));
				}
			result = Text.rewrapLines(result, CharactersPerReceiptLine);
		}
		return result;
	}
	
	/**
	 * Puts the name at the left and the value at the right of a 28-character line, followed by a
	 * newline; a null or empty name or value counts as empty.
	 */
	public static String formatReceiptLine(com.adyen.posregister.ReceiptLine receiptLine) {
		String result = null;
		
		if (receiptLine == null)
			result = null;
		else { 
			int nameLength = 0;
			int valueLength = 0;
			String name = new String();
			if (!Text.isEmptyOrNull(receiptLine.getName())) {
				nameLength = receiptLine.getName().length();
				name = receiptLine.getName();
			}
			String value = new String();
			if (!Text.isEmptyOrNull(receiptLine.getValue())) {
				valueLength = receiptLine.getValue().length();
				value = receiptLine.getValue();
				
			}
			// The +1 counts a separating space. A 20-character name with a 10-character value
			// gives 31 > 28, so "name value" is cut to its first 28 characters, dropping the
			// value's last 3.
			if ((nameLength + valueLength + 1) > CharactersPerReceiptLine) {
				String line = (name + " " + value).substring(0, CharactersPerReceiptLine);
				result = line + "\n";
			} else {
				// Name "Total" (5) and value "EUR 10.00" (9) give 28 - 5 - 9 = 14 spaces, for a
				// line of exactly 28 characters.
				int whitespace = CharactersPerReceiptLine - nameLength - valueLength;
				String line = new String();
				for (int i = 0; i < whitespace; i++) {
					line += " ";
				}
				line = name + line + value;
				
				result = line + "\n";
			}
		}
		
		return result;
	}
}
