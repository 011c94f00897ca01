/*
 * Serialises a terminal synchronise request as a SOAP envelope and logs both the XML and a debug
 * summary before returning it. Inside synchronise/request the elements come in a fixed order.
 * merchantAccount and terminalId are always written, followed by syncToTerminal,
 * terminalConfigUpdateVersion, terminalConfigUpdateInstallOrder, terminalConfigUpdateTotalLength
 * and terminalConfigUpdate, each only when it holds a value. The byte-array fields are turned into
 * text with new String, which decodes them using the platform default charset. debug reports the
 * byte lengths and condensed text of those arrays.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.SynchroniseRequest;
import com.adyen.util.Text;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SyncDeviceRequest extends SynchroniseRequest {
	private final static String tag = "adyen-lib-" + SyncDeviceRequest.class.getSimpleName();

	public String getXmlMessage() {
        String xml = "";
        String soapEnvelopeNS = "http://schemas.xmlsoap.org/soap/envelope/";
        String posRegisterNS = "http://posregister.services.adyen.com";
        
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		// If any serialiser call throws, the error is logged and the empty string is returned,
		// because xml is assigned only after endDocument; the logging below still runs.
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(soapEnvelopeNS, "Envelope");
			serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
				serializer.startTag(soapEnvelopeNS, "Body");
					serializer.startTag(posRegisterNS, "synchronise");
						serializer.startTag(posRegisterNS, "request");

							serializer.startTag(posRegisterNS, "merchantAccount");
							serializer.text(getMerchantAccount());
							serializer.endTag(posRegisterNS, "merchantAccount");
						
							serializer.startTag(posRegisterNS, "terminalId");
							serializer.text(getTerminalId());
							serializer.endTag(posRegisterNS, "terminalId");
							
							// A null array omits the element, but an empty array still writes an
							// empty element.
							if (getSyncToTerminal() != null) {				
								serializer.startTag(posRegisterNS, "syncToTerminal");
								serializer.text (new String(getSyncToTerminal()));                          
								serializer.endTag(posRegisterNS, "syncToTerminal");
							}

							// The version is skipped when null or empty, so an empty version
							// string is never sent.
							if (!Text.isEmptyOrNull(getTerminalConfigUpdateVersion())) {
								serializer.startTag(posRegisterNS, "terminalConfigUpdateVersion");
								serializer.text(getTerminalConfigUpdateVersion());
								serializer.endTag(posRegisterNS, "terminalConfigUpdateVersion");  						
							}
							
							// Zero means "not set" here: an install order or total length of 0
							// cannot be sent, and its element is omitted.
							if (getTerminalConfigUpdateInstallOrder() != 0) {
								serializer.startTag(posRegisterNS, "terminalConfigUpdateInstallOrder");
								serializer.text(Integer.toString(getTerminalConfigUpdateInstallOrder()));                          
								serializer.endTag(posRegisterNS, "terminalConfigUpdateInstallOrder");
							}

							if (getTerminalConfigUpdateTotalLength() != 0) {
								serializer.startTag(posRegisterNS, "terminalConfigUpdateTotalLength");
								serializer.text (Integer.toString(getTerminalConfigUpdateTotalLength()));                          
								serializer.endTag(posRegisterNS, "terminalConfigUpdateTotalLength");
							}
							
							if (getTerminalConfigUpdate() != null) {
								serializer.startTag(posRegisterNS, "terminalConfigUpdate");                          		 
								// The full payload goes into a single text node, after the three
								// update metadata elements.
								serializer.text (new String(getTerminalConfigUpdate()));	
								serializer.endTag(posRegisterNS, "terminalConfigUpdate");
							}
							
						serializer.endTag(posRegisterNS, "request");
					serializer.endTag(posRegisterNS, "synchronise");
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
	
	/**
	 * Lengths are the array sizes in bytes, left blank when the array is null. The version,
	 * install order and total length are printed as they are, so a null version shows as "null"
	 * and unset numbers as 0.
	 */
	public String debug() {
	    return new StringBuilder().append("\n\nSyncDeviceRequest\n")
	            .append("---------------------\n")
	            .append("merchantAccount     : ").append(getMerchantAccount()).append("\n")
	            .append("terminalId          : ").append(getTerminalId()).append("\n")
	            .append("syncToTerminal length      : ").append(getSyncToTerminal() != null ? getSyncToTerminal().length : "")
	            .append("\n")
				.append("syncToTerminal      : ").append(getSyncToTerminal() != null ? Util.getCondensedString(new String(getSyncToTerminal())) : "")
				.append("\n")
				.append("terminalConfigUpdate length      : ").append(getTerminalConfigUpdate() != null ? getTerminalConfigUpdate().length : "")
				.append("\n")
	            .append("terminalConfigUpdate: ").append( getTerminalConfigUpdate() != null ? Util.getCondensedString(new String(getTerminalConfigUpdate())) : "")
	            .append("\n")
				.append("terminalConfigUpdateVersion          : ").append(getTerminalConfigUpdateVersion()).append("\n")
				.append("terminalConfigUpdateInstallOrder          : ").append(getTerminalConfigUpdateInstallOrder()).append("\n")
				.append("terminalConfigUpdateTotalLength          : ").append(getTerminalConfigUpdateTotalLength()).append("\n")
	            .toString();
	}
}
