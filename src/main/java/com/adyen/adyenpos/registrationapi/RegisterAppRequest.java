/*
 * Extends the posregistration RegisterAppRequest. It writes the merchant account and app id into a
 * SOAP envelope with a registerApp request element, using Android's XmlPull serializer, and
 * returns the result as a string. The XML and the debug text are logged before returning. If
 * serialization throws, the error is logged and an empty string is returned.
 */
package com.adyen.adyenpos.registrationapi;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class RegisterAppRequest extends com.adyen.services.posregistration.RegisterAppRequest {
	
	private static final String tag = "adyen-lib-" + RegisterAppRequest.class.getSimpleName();
	
	public String getXmlMessage() {
		
		String message = "";
		// An empty namespace makes the two xmlns attributes appear under these literal names, with
		// no generated prefix.
		String ns = "";
		String soapenv = "http://schemas.xmlsoap.org/soap/envelope/";
		String ns1 = "http://posregistration.services.adyen.com";
		
		
		// No setPrefix call is made, so the prefixes bound to the soapenv and ns1 namespace URIs
		// in the output are whatever the serializer picks.
		XmlSerializer serializer = Xml.newSerializer();
		
		StringWriter writer = new StringWriter();
		
		try {
		
		serializer.setOutput(writer);
		
		// Writes the XML declaration with UTF-8 encoding and standalone set to yes.
		serializer.startDocument("UTF-8",true);
		
		// <soapenv:Envelope
		
		serializer.startTag(soapenv, "Envelope");
		
		// xmlns:xsd="http://www.w3.org/2001/XMLSchema" 
		// xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
		
		serializer.attribute(ns,"xmlns:xsd","http://www.w3.org/2001/XMLSchema");
		serializer.attribute(ns,"xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
		
		// <soapenv:Body>
		
		serializer.startTag(soapenv,"Body");
		
		// <ns1:registerApp>
		
		serializer.startTag(ns1,"registerApp");
		
		// <request>
		
		serializer.startTag(ns1,"request");
		
		
		// <merchantAccount>
		serializer.startTag(ns1, "merchantAccount");
		// merchant account value
		serializer.text(getMerchantAccount());
		// end merchant account
		serializer.endTag(ns1, "merchantAccount");
		
		// <appId>
		serializer.startTag(ns1,"appId");
		// appId value
		serializer.text(getAppId());
		// end app id
		serializer.endTag(ns1,"appId");
		

		// end request
		serializer.endTag(ns1,"request");
		
		// end registerApp
		serializer.endTag(ns1,"registerApp");
		
		// end Body
		serializer.endTag(soapenv,"Body");
		
		// end Envelope
		serializer.endTag(soapenv,"Envelope");
		
		// Closes the document and flushes the output to the writer; the string is read only after
		// this.
		serializer.endDocument();
		
		// Assigned only when every serializer call succeeded, so any exception leaves message as
		// "".
		message = writer.toString();
		
		}catch (Exception e) {
			LogDiagnose.e(tag, "", e,false);
		}
		
		// Runs even when serialization failed, in which case it receives the empty string.
		XmlUtil.logPrettyXml(message);
		
		Log.i(tag,debug());
		
		return message;
	}
    

	/**
	 * Returns a fixed header followed by the superclass's toString; it is logged on every
	 * getXmlMessage call.
	 */
	public String debug()
	{
		
		return "\n\n\n\nRegisterAppRequest\n\n----------------------\n" + super.toString();
	}
	
}
