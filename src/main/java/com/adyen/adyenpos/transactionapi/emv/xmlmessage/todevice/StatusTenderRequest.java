/*
 * Serialises a tender status query as a SOAP envelope. merchantAccount and terminalId are always
 * written inside statusTender/request, and tenderReference only when it is set. The resulting XML
 * is logged along with the debug text before being returned.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class StatusTenderRequest extends com.adyen.posregister.StatusTenderRequest {
	
	private final static String tag = "adyen-lib-" + StatusTenderRequest.class.getSimpleName();

	public String getXmlMessage() {
        String xml 				= "";
        String soapEnvelopeNS 	= "http://schemas.xmlsoap.org/soap/envelope/";
        String posRegisterNS 	= "http://posregister.services.adyen.com";
        
		XmlSerializer 	serializer 		= Xml.newSerializer();
		StringWriter 	writer 			= new StringWriter();

		// If any serialiser call fails, the error is logged and the method returns the empty
		// string, since xml is only assigned after endDocument succeeds; the logging below still
		// runs in that case.
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(soapEnvelopeNS, "Envelope");
			// These namespace declarations are written as plain attributes with no namespace.
			serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
				serializer.startTag(soapEnvelopeNS, "Body");
					serializer.startTag(posRegisterNS, "statusTender");
						serializer.startTag(posRegisterNS, "request");

							serializer.startTag(posRegisterNS, "merchantAccount");
							serializer.text(getMerchantAccount());
							serializer.endTag(posRegisterNS, "merchantAccount");
							
							serializer.startTag(posRegisterNS, "terminalId");
							serializer.text(getTerminalId());
							serializer.endTag(posRegisterNS, "terminalId");
							
							// Without a tender reference the element is left out entirely rather
							// than sent empty.
							if (getTenderReference() != null) {
								serializer.startTag(posRegisterNS, "tenderReference");
								serializer.text(getTenderReference());
								serializer.endTag(posRegisterNS, "tenderReference");
							}
							
						serializer.endTag(posRegisterNS, "request");
					serializer.endTag(posRegisterNS, "statusTender");
				serializer.endTag(soapEnvelopeNS, "Body");
			serializer.endTag(soapEnvelopeNS, "Envelope");
			serializer.endDocument();
			xml = writer.toString();
		} catch (Exception e) {
			LogDiagnose.e(tag, "", e, true);
		}
		XmlUtil.logPrettyXml(xml);
		Log.i(tag, debug());
		return xml;
	}
	
	@Override
	public String debug() {
        return super.debug();
	}	
}
