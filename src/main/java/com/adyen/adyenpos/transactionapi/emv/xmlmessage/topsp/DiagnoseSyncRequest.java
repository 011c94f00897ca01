/*
 * Serializes a diagnoseSync SOAP request carrying a diagnostic event and its payload. Every field
 * except data is optional: enum fields are written by constant name when non-null, and string
 * fields only when non-empty, in the fixed order of the calls. data is always written, as the
 * Base64 of its bytes. Failures are logged and produce an empty string, and each call logs the
 * message and the superclass toString.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * This class is an override of the library class. It adds functionality to get the xmlmessage string from the object.
 */
public class DiagnoseSyncRequest extends com.adyen.services.posregistersync.DiagnoseSyncRequest {
	private final static String tag = "adyen-lib-" + DiagnoseSyncRequest.class.getSimpleName();

	/**
	 * Returns the envelope text, or an empty string when any step threw.
	 */
	public String getXmlMessage() {
		String namespaceSoap = "http://schemas.xmlsoap.org/soap/envelope/";
		String namespaceNs1 = "http://posregistersync.services.adyen.com";
		String message = "";

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag(namespaceSoap, "Envelope");
			serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			serializer.startTag(namespaceSoap, "Body");
			serializer.startTag(namespaceNs1, "diagnoseSync");
			serializer.startTag(namespaceNs1, "request");

			if(getEventType()!=null) {
				serializer.startTag(namespaceNs1, "eventType");
				serializer.text(getEventType().name());
				serializer.endTag(namespaceNs1, "eventType");
			}

			// Text.isEmptyOrNull skips both null and empty values, so an empty appId produces no
			// element rather than an empty one.
			if(!Text.isEmptyOrNull(getAppId())) {
				serializer.startTag(namespaceNs1, "appId");
				serializer.text(getAppId());
				serializer.endTag(namespaceNs1, "appId");
			}

			if(!Text.isEmptyOrNull(getPosRegisterConfiguredName())) {
				serializer.startTag(namespaceNs1, "posRegisterConfiguredName");
				serializer.text(getPosRegisterConfiguredName());
				serializer.endTag(namespaceNs1, "posRegisterConfiguredName");
			}

			if(!Text.isEmptyOrNull(getUniqueTerminalId())) {
				serializer.startTag(namespaceNs1, "uniqueTerminalId");
				serializer.text(getUniqueTerminalId());
				serializer.endTag(namespaceNs1, "uniqueTerminalId");
			}

			if(!Text.isEmptyOrNull(getTimeStamp())) {
				serializer.startTag(namespaceNs1, "timeStamp");
				serializer.text(getTimeStamp());
				serializer.endTag(namespaceNs1, "timeStamp");
			}

			if(getPaymentDevicePlatform()!=null) {
				serializer.startTag(namespaceNs1, "paymentDevicePlatform");
				serializer.text(getPaymentDevicePlatform().name());
				serializer.endTag(namespaceNs1, "paymentDevicePlatform");
			}

			if(!Text.isEmptyOrNull(getComponent())) {
				serializer.startTag(namespaceNs1, "component");
				serializer.text(getComponent());
				serializer.endTag(namespaceNs1, "component");
			}

			if(!Text.isEmptyOrNull(getComponentDetail())) {
				serializer.startTag(namespaceNs1, "componentDetail");
				serializer.text(getComponentDetail());
				serializer.endTag(namespaceNs1, "componentDetail");
			}

			// key1 to key3 are checked independently, so any of them can be absent while a later
			// one is written.
			if(!Text.isEmptyOrNull(getKey1())) {
				serializer.startTag(namespaceNs1, "key1");
				serializer.text(getKey1());
				serializer.endTag(namespaceNs1, "key1");
			}
			if(!Text.isEmptyOrNull(getKey2())) {
				serializer.startTag(namespaceNs1, "key2");
				serializer.text(getKey2());
				serializer.endTag(namespaceNs1, "key2");
			}
			if(!Text.isEmptyOrNull(getKey3())) {
				serializer.startTag(namespaceNs1, "key3");
				serializer.text(getKey3());
				serializer.endTag(namespaceNs1, "key3");
			}

			serializer.startTag(namespaceNs1, "data");
			// The data text is turned into bytes with the platform default charset and then Base64
			// encoded. Flag 2 is Android's Base64.NO_WRAP, so the output has no line breaks; for
			// example, "hi" becomes "aGk=". A null data makes getBytes throw, and the catch below
			// turns that into an empty message.
			serializer.text(new String(Base64.encode(getData().getBytes(), 2)));
			serializer.endTag(namespaceNs1, "data");

			serializer.endTag(namespaceNs1, "request");
			serializer.endTag(namespaceNs1, "diagnoseSync");
			serializer.endTag(namespaceSoap, "Body");
			serializer.endTag(namespaceSoap, "Envelope");

			serializer.endDocument();
			message = writer.toString();
		} catch(Exception e) {
			// Logged and swallowed, so message stays empty while the logging below still runs.
			Log.e(tag, "", e);
		}
		XmlUtil.logPrettyXml(message);
		Log.i(tag, this.debug());
		return message;
	}

	public String debug() {
		// Returns the superclass toString rather than a superclass debug, so the log shows
		// whatever that toString renders.
		return super.toString();
	}
}
