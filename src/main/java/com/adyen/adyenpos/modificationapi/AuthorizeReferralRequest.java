/*
 * Serialises an authorise-referral modification into a SOAP envelope string with Android's
 * XmlSerializer, writing the authorisation code, merchant account and original reference inherited
 * from ModificationRequest. getXmlMessage builds the XML, pretty-logs it and returns it, while
 * debug and toString give a plain text summary.
 */
package com.adyen.adyenpos.modificationapi;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.ModificationRequest;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class AuthorizeReferralRequest extends ModificationRequest {

	private static final String tag = "adyen-lib-" + AuthorizeReferralRequest.class.getSimpleName();

	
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

			// Prefix bindings apply to the next startTag, so these prefixes are declared on the
			// Envelope root element.
			serializer.setPrefix("soap", nsSOAPENV);
			serializer.setPrefix("xsd",  nsXsd);
			serializer.setPrefix("xsi", nsXsi);
			serializer.setPrefix("ns1", nsPayment);
			serializer.setPrefix("ns2", nsCommon);

			serializer.startTag(nsSOAPENV, "Envelope");
			serializer.startTag(nsSOAPENV, "Body");
			serializer.startTag(nsPayment, "authoriseReferral");
			// Writes an explicit xmlns:ns1 attribute in addition to the prefix already bound at
			// the root.
			serializer.attribute("", "xmlns:ns1", nsPayment);
			serializer.startTag(nsPayment, "modificationRequest");
			
			// Each child uses an empty namespace plus a literal xmlns attribute set to the payment
			// namespace, so the element is unprefixed but still sits in that namespace.
			serializer.startTag("", "authorisationCode");
			serializer.attribute("", "xmlns", nsPayment);
			serializer.text(getAuthorisationCode());
			serializer.endTag("", "authorisationCode");

			serializer.startTag("", "merchantAccount");
			serializer.attribute("", "xmlns", nsPayment);
			serializer.text(getMerchantAccount());
			serializer.endTag("", "merchantAccount");
			
			serializer.startTag("", "originalReference");
			serializer.attribute("", "xmlns", nsPayment);
			serializer.text(getOriginalReference());
			serializer.endTag("", "originalReference");
			
			serializer.endTag(nsPayment, "modificationRequest");
			
			serializer.endTag(nsPayment, "authoriseReferral");
			serializer.endTag(nsSOAPENV, "Body");
			serializer.endTag(nsSOAPENV, "Envelope");
			serializer.endDocument();
			
			// xml is assigned only after endDocument, so any exception during serialisation leaves
			// it "", and that empty string is logged and returned.
			xml = writer.toString();

		}catch (Exception e) {
			Log.e(tag, "", e );
		}
		
		XmlUtil.logPrettyXml(xml);
		
		Log.i(tag, debug());

		return xml ;
	}

	/**
	 * Also lists reference, which getXmlMessage does not write into the XML.
	 */
	public String debug() {
		String d = "\nAuthorizeReferralRequest\n";
		d += "merchantAccount=" + getMerchantAccount() + ","; 
		d += "authorisationCode=" + getAuthorisationCode() + ","; 
		d += "originalReference=" + getOriginalReference() + ",";
		d += "reference=" + getReference() + "";
		d += "\n----------------------\n";
		return d;
	}

	@Override
	public String toString() {
		return debug();
	}
}
