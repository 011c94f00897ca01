/*
 * Builds the SOAP request for a POS cancel-or-refund modification, with the body's operation
 * element named by the string passed to the constructor. getXmlMessage writes the inherited fields
 * in a fixed order: merchant account, original reference, optional reference, a refund amount only
 * for scheduleRefund, optional additional data entries, then optional POS request data. The result
 * is pretty-logged together with a debug summary and returned, or "" if serialisation throws.
 */
package com.adyen.adyenpos.modificationapi;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.PosCancelOrRefundModificationRequest;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class CancelOrRefundPosModificationRequest extends PosCancelOrRefundModificationRequest {

	private static final String tag = "adyen-lib-" + CancelOrRefundPosModificationRequest.class.getSimpleName();

	/**
	 * Used verbatim as the local name of the payment-namespace element that wraps
	 * modificationRequest. It is also compared case-insensitively with "scheduleRefund" to decide
	 * whether an amount is sent.
	 */
	private String operation;
	
	public CancelOrRefundPosModificationRequest(String operation) {
		this.operation = operation;
	}
	
	public String getXmlMessage() {

		String xml = "";
		String nsSOAPENV = "http://schemas.xmlsoap.org/soap/envelope/";
		String nsXsd = "http://www.w3.org/2001/XMLSchema";
		String nsXsi = "http://www.w3.org/2001/XMLSchema-instance";
		String nsPayment = "http://payment.services.adyen.com";
		String nsCommon = "http://common.services.adyen.com";

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try{
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", true);

			// Bound on the Envelope root; here ns0 is the payment namespace and ns1 the common
			// one, which differs from the authorise-referral request.
			serializer.setPrefix("soap", nsSOAPENV);
			serializer.setPrefix("xsd",  nsXsd);
			serializer.setPrefix("xsi", nsXsi);
			serializer.setPrefix("ns0", nsPayment);
			serializer.setPrefix("ns1", nsCommon);

			serializer.startTag(nsSOAPENV, "Envelope");
			serializer.startTag(nsSOAPENV, "Body");
			serializer.startTag(nsPayment, operation);
			serializer.startTag(nsPayment, "modificationRequest");
			
			serializer.startTag(nsPayment, "merchantAccount");
			serializer.text(getMerchantAccount());
			serializer.endTag(nsPayment, "merchantAccount");
			
			// originalReference is always written, empty when unset, whereas reference below is
			// left out entirely when empty.
			serializer.startTag(nsPayment, "originalReference");
			if (!Text.isEmptyOrNull(getOriginalReference())) {
				serializer.text(getOriginalReference());
			}
			serializer.endTag(nsPayment, "originalReference");
			
			if (!Text.isEmptyOrNull(getReference())) {
				serializer.startTag(nsPayment, "reference");
				serializer.text(getReference());
				serializer.endTag(nsPayment, "reference");
			}

			// The amount is sent only when the operation is scheduleRefund in any letter case and
			// the amount is non-null, so "cancelOrRefund" with an amount set still sends no
			// modificationAmount. Currency and value go in the common namespace, with the value as
			// plain long text, so 1250 becomes "1250".
			if ("scheduleRefund".equalsIgnoreCase(operation) && getModificationAmount() != null) {
				serializer.startTag(nsPayment, "modificationAmount");
				
				serializer.startTag(nsCommon, "currency");
				serializer.text(getModificationAmount().getCurrency());
				serializer.endTag(nsCommon, "currency");
				
				serializer.startTag(nsCommon, "value");
				serializer.text(Long.toString(getModificationAmount().getValue()));
				serializer.endTag(nsCommon, "value");
				
				serializer.endTag(nsPayment, "modificationAmount");				
			}
			
			// Skipped for a null or empty map. Each entry becomes an unnamespaced entry element
			// with key and value children, in the map's iteration order.
			if (getAdditionalData() != null && getAdditionalData().size() > 0) {
				serializer.startTag(nsPayment, "additionalData");
				Set<Map.Entry<String, String>> entries = getAdditionalData().entrySet();
				for (Map.Entry<String, String> entry : entries) {
					serializer.startTag("", "entry");
					
					serializer.startTag("", "key");
					serializer.text(entry.getKey());
					serializer.endTag("", "key");
					
					serializer.startTag("", "value");
					serializer.text(entry.getValue());
					serializer.endTag("", "value");
					
					serializer.endTag("", "entry");
				}	
				
				serializer.endTag(nsPayment, "additionalData");				
			}

			if (getPosRequestData() != null) {
				
				// When posRequestData is present, all eight children are emitted in this fixed
				// order, each left empty when its value is null or empty, so the element's shape
				// never varies.
				serializer.startTag(nsPayment, "posRequestData");
				
				serializer.startTag(nsPayment, "amountAuthorised");
				if (!Text.isEmptyOrNull(getPosRequestData().getAmountAuthorised())) {
					serializer.text(getPosRequestData().getAmountAuthorised());
				}
				serializer.endTag(nsPayment, "amountAuthorised");
				
				serializer.startTag(nsPayment, "originatorsTransactionReference");
				if (!Text.isEmptyOrNull(getPosRequestData().getOriginatorsTransactionReference())) {
					serializer.text(getPosRequestData().getOriginatorsTransactionReference());
				}
				serializer.endTag(nsPayment, "originatorsTransactionReference");
				
				serializer.startTag(nsPayment, "srcId");
				if (!Text.isEmptyOrNull(getPosRequestData().getSrcId())) {
					serializer.text(getPosRequestData().getSrcId());
				}
				serializer.endTag(nsPayment, "srcId");
				
				serializer.startTag(nsPayment, "tenderReference");
				if (!Text.isEmptyOrNull(getPosRequestData().getTenderReference())) {
					serializer.text(getPosRequestData().getTenderReference());
				}
				serializer.endTag(nsPayment, "tenderReference");

				serializer.startTag(nsPayment, "terminalIdentification");
				if (!Text.isEmptyOrNull(getPosRequestData().getTerminalIdentification())) {
					serializer.text(getPosRequestData().getTerminalIdentification());
				}
				serializer.endTag(nsPayment, "terminalIdentification");

				serializer.startTag(nsPayment, "transactionType");
				if (!Text.isEmptyOrNull(getPosRequestData().getTransactionType())) {
					serializer.text(getPosRequestData().getTransactionType());
				}
				serializer.endTag(nsPayment, "transactionType");

				serializer.startTag(nsPayment, "trxRefNum");
				if (!Text.isEmptyOrNull(getPosRequestData().getTrxRefNum())) {
					serializer.text(getPosRequestData().getTrxRefNum());
				}
				serializer.endTag(nsPayment, "trxRefNum");
				
				serializer.startTag(nsPayment, "uniqueTerminalId");
				if (!Text.isEmptyOrNull(getPosRequestData().getUniqueTerminalId())) {
					serializer.text(getPosRequestData().getUniqueTerminalId());
				}
				serializer.endTag(nsPayment, "uniqueTerminalId");
				
				serializer.endTag(nsPayment, "posRequestData");
			}		
			
			serializer.endTag(nsPayment, "modificationRequest");
			serializer.endTag(nsPayment, operation);
			serializer.endTag(nsSOAPENV, "Body");
			serializer.endTag(nsSOAPENV, "Envelope");
			serializer.endDocument();
			
			// Set only after endDocument, so any exception above leaves xml as "".
			xml = writer.toString();

		}catch (Exception e) {
			LogDiagnose.e(tag, "", e, false);
		}

		XmlUtil.logPrettyXml(xml);
		
		Log.i(tag, debug());

		return xml ;
	}

	@Override
	public String toString() {
		return debug();
	}

	/**
	 * Lists modificationAmount through its own toString, even for operations that do not serialise
	 * it.
	 */
	public String debug() {
		String d = "\nCancelOrRefundPosModificationRequest\n";
		d += "merchantAccount=" + getMerchantAccount() + ","; 
		d += "modificationAmount=" + getModificationAmount() + ","; 
		d += "originalReference=" + getOriginalReference() + ",";
		d += "reference=" + getReference() + "";
		d += "\n----------------------\n";
		return d;
	}


}
