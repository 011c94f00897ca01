/*
 * Holds the fields of a device registration, set through setters, and serializes them into a SOAP
 * envelope with a registerDevice request body. Unlike the sync request classes, it keeps its own
 * private fields rather than inheriting them. getXmlMessage always writes appId, merchantAccount,
 * terminalId, serial number, brand and type, and adds terminalApiVersion and store only when they
 * are non-empty. The output and a debug summary are logged before the string is returned. The
 * setters have to run before getXmlMessage for their values to appear.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class RegisterDeviceRequest{
	
	/**
	 * Log tag shared by the failure log and the debug log in getXmlMessage.
	 */
	private static final String tag = "adyen-lib-" + RegisterDeviceRequest.class.getSimpleName();
  /**
   * Each field stays null until its setter is called.
   */
  private String appId;
  private String merchantAccount;
  private String terminalSerialNumber;
  private String terminalBrand;
  private String terminalType;
  private String terminalApiVersion;
  private String terminalId;
  private String store;

	public String getXmlMessage(){	  
	  
		// Returned as is if serialization throws, because it is only replaced after endDocument
		// succeeds.
		String xml="";
		
		String soapNs		= "http://schemas.xmlsoap.org/soap/envelope/";
		String posregistrationNs = "http://posregistration.services.adyen.com";
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			
			serializer.setOutput(writer);
			// Declares UTF-8 and standalone=true at the top of the document.
			serializer.startDocument("UTF-8", true);
			
			
			
			serializer.startTag(soapNs, "Envelope");
			serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			
				serializer.startTag(soapNs, "Body");					

					// ********** start service node ***************
					
						serializer.startTag(posregistrationNs, "registerDevice");					

						// ********* start request node
							
							serializer.startTag(posregistrationNs, "request");
							
								serializer.startTag(posregistrationNs, "appId");					
								// The required elements follow in a fixed order. terminalId comes
								// before the serial number here, even though the setters and debug
								// list the fields differently.
								serializer.text(RegisterDeviceRequest.this.appId);
								serializer.endTag(posregistrationNs, "appId");
								
								serializer.startTag(posregistrationNs, "merchantAccount");					
								serializer.text(RegisterDeviceRequest.this.merchantAccount);
								serializer.endTag(posregistrationNs, "merchantAccount");

								serializer.startTag(posregistrationNs, "terminalId");					
								serializer.text(RegisterDeviceRequest.this.terminalId);
								serializer.endTag(posregistrationNs, "terminalId");

								serializer.startTag(posregistrationNs, "terminalSerialNumber");					
								serializer.text(RegisterDeviceRequest.this.terminalSerialNumber);
								serializer.endTag(posregistrationNs, "terminalSerialNumber");

								serializer.startTag(posregistrationNs, "terminalBrand");					
								serializer.text(RegisterDeviceRequest.this.terminalBrand);
								serializer.endTag(posregistrationNs, "terminalBrand");

								serializer.startTag(posregistrationNs, "terminalType");					
								serializer.text(RegisterDeviceRequest.this.terminalType);
								serializer.endTag(posregistrationNs, "terminalType");

								// Optional elements: a null or empty value omits the element
								// entirely rather than sending an empty tag.
								if(!Text.isEmptyOrNull(RegisterDeviceRequest.this.terminalApiVersion)){
								  serializer.startTag(posregistrationNs, "terminalApiVersion");					
								  serializer.text(RegisterDeviceRequest.this.terminalApiVersion);
								  serializer.endTag(posregistrationNs, "terminalApiVersion");
								}
								
								if(!Text.isEmptyOrNull(RegisterDeviceRequest.this.store)){
									serializer.startTag(posregistrationNs, "store");
									serializer.text(RegisterDeviceRequest.this.store);
									serializer.endTag(posregistrationNs, "store");
								}

								
							serializer.endTag(posregistrationNs, "request");
							
						
						// ********* end request node


						serializer.endTag(posregistrationNs, "registerDevice");		
						
					// ********** end service node ***************		
					
					serializer.endTag(soapNs, "Body");
					serializer.endTag(soapNs, "Envelope");
					serializer.endDocument();
			
			xml=writer.toString();
				
		} catch (Exception e) {
			// The exception is logged with an empty message and not rethrown. An empty return is
			// therefore the only sign of failure the caller sees.
			LogDiagnose.e(RegisterDeviceRequest.tag, "", e, false);
		}
		
		XmlUtil.logPrettyXml(xml);
		// debug runs after the XML is built, so the logged summary reflects the same field values
		// that were serialized.
		Log.i(RegisterDeviceRequest.tag, debug());
		return xml;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	public void setTerminalId(String  terminalId) {
		this.terminalId = terminalId;
	}

	public void setTerminalSerialNumber(String terminalSerialNumber) {
		this.terminalSerialNumber = terminalSerialNumber;
	}

	public void setTerminalBrand(String terminalBrand) {
		this.terminalBrand = terminalBrand;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

  public void setTerminalApiVersion(String terminalApiVersion) {
    this.terminalApiVersion = terminalApiVersion;
  }

	public void setStore(String store) {
		this.store = store;
	}

	/**
	 * Builds a multi-line summary for logging. terminalBrand is not included, and null fields
	 * print as the text null.
	 */
	public String debug() {
		StringBuffer sb = new StringBuffer();

		sb.append("\n\nRegisterDeviceRequest\n");
		sb.append("-----------------\n");
		sb.append("merchantAccount       : ").append(this.merchantAccount).append("\n");
		sb.append("appId      : ").append(this.appId).append("\n");
		sb.append("store      : ").append(this.store).append("\n");

		sb.append("terminalId: ").append(this.terminalId).append("\n");
		sb.append("terminalType: ").append(this.terminalType).append("\n");
		sb.append("terminalApiVersion: ").append(this.terminalApiVersion).append("\n");
		sb.append("terminalSerialNumber: ").append(this.terminalSerialNumber).append("\n");
		sb.append("-----------------\n");

		return sb.toString();
	}

}
