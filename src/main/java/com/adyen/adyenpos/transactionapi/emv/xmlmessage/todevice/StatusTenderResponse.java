/*
 * Reads a tender status reply from SOAP XML into a status response and logs its debug text before
 * returning. A non-empty tenderReference marks a normal reply, whose fields are copied with
 * fallbacks for anything missing or unparseable. Otherwise the reply is checked for a SOAP fault,
 * and only its faultstring is kept, as the refusal reason. debug prints the parsed fields,
 * skipping some when they are null.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlMap;
import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.PosResultCode;
import com.adyen.posregister.TenderStates;
import com.adyen.util.Text;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StatusTenderResponse extends com.adyen.posregister.StatusTenderResponse {
	
	private final static String tag = "adyen-lib-" + StatusTenderResponse.class.getSimpleName();
	

	/**
	 * Parses StatusTenderResponse from the XML, does not validate
	 * @param xml
	 */
	public static StatusTenderResponse parseXml(String xml) {

		StatusTenderResponse statusTenderResponse = new StatusTenderResponse();
		
        Document xmlDocument = (Document) XmlUtil.parseXml(xml);
        
        // Everything in this branch depends on tenderReference being present and non-empty; a
        // reply without it leaves every field except the refusal reason at the defaults of a new
        // response.
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDocument, "tenderReference"))) {
        	
	        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDocument, "tenderReference")))
	        	statusTenderResponse.setTenderReference(XmlUtil.getElementValue(xmlDocument, "tenderReference"));
	        else
	        	statusTenderResponse.setTenderReference("");
	
	        // Missing string fields become empty strings, so in this branch debug prints them
	        // rather than skipping them as null.
	        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDocument, "requestReference")))
	        	statusTenderResponse.setRequestReference(XmlUtil.getElementValue(xmlDocument, "requestReference"));
	        else
	        	statusTenderResponse.setRequestReference("");
	
	        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDocument, "refusalReason")))
	        	statusTenderResponse.setRefusalReason(XmlUtil.getElementValue(xmlDocument, "refusalReason"));
	        else
	        	statusTenderResponse.setRefusalReason("");
	
	        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDocument, "authCode")))
	        	statusTenderResponse.setAuthCode(XmlUtil.getElementValue(xmlDocument, "authCode"));
	        else
	        	statusTenderResponse.setAuthCode("");
	
	        try {
	        	// Long.valueOf throws on a missing or non-numeric value, which leads to the
	        	// fallback below.
	        	statusTenderResponse.setNextTenderStatusPollSeconds(Long.valueOf(XmlUtil.getElementValue(xmlDocument, "nextTenderStatusPollSeconds")));
	        } catch (Exception e) {
	        	// fall back to polling every second
	        	statusTenderResponse.setNextTenderStatusPollSeconds(1L);  	
	        }
	
	        try {
	        	// An empty or missing result code leaves the field unset; only a text that is not
	        	// a PosResultCode constant name (matched case-sensitively) maps to ERROR.
	        	if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDocument, "resultCode")))
		        	statusTenderResponse.setResultCode(PosResultCode.valueOf(XmlUtil.getElementValue(xmlDocument, "resultCode")));
	        } catch (Exception e) {
	        	statusTenderResponse.setResultCode(PosResultCode.ERROR);
	        }
	
	        try {
	        	// Unlike the result code, a missing state also throws in valueOf and becomes
	        	// ERROR.
	        	statusTenderResponse.setState(TenderStates.valueOf(XmlUtil.getElementValue(xmlDocument, "state")));
	        } catch (Exception e) {
	        	statusTenderResponse.setState(TenderStates.ERROR);
	        }
	        
	        Node additionalDataNode = XmlUtil.getNode(xmlDocument, "additionalData");
	        if (additionalDataNode != null) {
	        	statusTenderResponse.setAdditionalData(XmlMap.parseXml(additionalDataNode));
	        } 
	        
	        if (XmlUtil.getNode(xmlDocument, "merchantReceipt") != null) {
	        	// Receipt.parseXml returns the base receipt type, with only the sections present
	        	// in the XML filled in.
	        	statusTenderResponse.setMerchantReceipt(Receipt.parseXml(XmlUtil.getNode(xmlDocument, "merchantReceipt")));
	        } 
	        
	        if (XmlUtil.getNode(xmlDocument, "cardHolderReceipt") != null) {
	        	statusTenderResponse.setCardHolderReceipt(Receipt.parseXml(XmlUtil.getNode(xmlDocument, "cardHolderReceipt")));
	        } 
        }      else {
        	// A fault is recognised by a soap:Fault element with non-empty text; the refusal
        	// reason is then whatever the faultstring element holds.
        	if (!Text.isEmptyOrNull(XmlUtil.getElementValue(xmlDocument, "soap:Fault"))){
        		statusTenderResponse.setRefusalReason(XmlUtil.getElementValue(xmlDocument, "faultstring"));
        	}
        } 

		Log.i(tag, statusTenderResponse.debug());
		
	    return statusTenderResponse;
	}
	
	@Override
	public String debug() {
		// Tender reference, request reference, state and poll seconds are always printed, showing
		// "null" when unset; the other lines only appear when their value is non-null.
		StringBuilder sb = new StringBuilder();
		
		sb.append("\n\nStatusTenderResponse\n");
		sb.append("--------------------\n");
		sb.append("Tender Reference               : ").append(getTenderReference()).append("\n");
		sb.append("Request Reference              : ").append(getRequestReference()).append("\n");
		sb.append("State                          : ").append(getState()).append("\n");
		if (getAuthCode() != null)
			sb.append("Authorisation Code             : ").append(getAuthCode()).append("\n");
		if (getMerchantReceipt() != null)
			sb.append("\nMerchant Receipt: ").append(getMerchantReceipt().debug()).append("\n");
		if (getCardHolderReceipt() != null)
			sb.append("Cardholder Receipt: ").append(getCardHolderReceipt().debug()).append("\n");
		if (getAdditionalData() != null) {
			sb.append("Additional data                :\n");
			for (Map.Entry<String, String> me : getAdditionalData().entrySet()) {
				// Each additional-data entry is printed as key=value on its own indented line,
				// with the value passed through Util.getCondensedString.
				sb.append("                                 ")
				  .append(me.getKey())
				  .append("=")
				  .append(Util.getCondensedString(me.getValue()))
				  .append("\n");
			}
		}
		if (getRefusalReason() != null)
			sb.append("Refusal reason                 : ").append(getRefusalReason()).append("\n");
		if (getResultCode() != null)
			sb.append("Result code                    : ").append(getResultCode().name()).append("\n");
		sb.append("Next Tender Status Poll Seconds: ").append(getNextTenderStatusPollSeconds()).append("\n");
		
		return sb.toString();
	}
}
