/*
 * Serializes the inherited log-sync fields into a SOAP envelope with a logSync request body and
 * returns it as a string. getXmlMessage writes the elements in a fixed order, skips pspReference
 * when it is empty and paymentDevicePlatform when it is null, and sends the log data
 * Base64-encoded. Before it returns, the result is logged twice: once through the pretty logger
 * and once through debug.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class LogSyncRequest extends com.adyen.services.posregistersync.LogSyncRequest{
		
	private static final String tag = "adyen-lib-" + LogSyncRequest.class.getSimpleName();
	
	
	
	public String getXmlMessage(){	  		
	
		// Stays empty unless every serializer step completes. A failure anywhere leaves this value
		// in place, so callers get an empty string rather than a partial document.
		String xml="";
		
		String soapNs		= "http://schemas.xmlsoap.org/soap/envelope/";
		String postregistersyncNs = "http://posregistersync.services.adyen.com";
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			
			serializer.setOutput(writer);
			// Writes an XML declaration with UTF-8 encoding and standalone set to true.
			serializer.startDocument("UTF-8", true);
			
			
			
      serializer.startTag(soapNs, "Envelope");
      serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
      serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      
				serializer.startTag(soapNs, "Body");					

        // ********** start service node ***************
          
          serializer.startTag(postregistersyncNs, "logSync");					
          
            // ********* start request node
            
            serializer.startTag(postregistersyncNs, "request");
              
              //uniqueTerminalId
              serializer.startTag(postregistersyncNs, "uniqueTerminalId");					  
              // uniqueTerminalId, timeStamp and tenderReference are always written, with no
              // emptiness check. pspReference and the platform element, by contrast, are optional.
              serializer.text(super.getUniqueTerminalId());
              serializer.endTag(postregistersyncNs, "uniqueTerminalId");

              //timeStamp
              serializer.startTag(postregistersyncNs, "timeStamp");					  
              serializer.text(super.getTimeStamp());
              serializer.endTag(postregistersyncNs, "timeStamp");

              //pspReference
              if(!Text.isEmptyOrNull(super.getPspReference())){
                serializer.startTag(postregistersyncNs, "pspReference");					  
                serializer.text(super.getPspReference());
                serializer.endTag(postregistersyncNs, "pspReference");
              }
              
              //tenderReference
              serializer.startTag(postregistersyncNs, "tenderReference");					  
              serializer.text(super.getTenderReference());
              serializer.endTag(postregistersyncNs, "tenderReference");
              
              //logData ==> base64
              serializer.startTag(postregistersyncNs, "logData");					  
              // NO_WRAP keeps the Base64 text on one line, so no line breaks end up inside the
              // element. The log text is first turned into bytes in the platform default charset.
              serializer.text(new String(Base64.encode(super.getLogData().getBytes(),Base64.NO_WRAP)));
              serializer.endTag(postregistersyncNs, "logData");
 
              //platform
              if(super.getPaymentDevicePlatform()!=null){
                serializer.startTag(postregistersyncNs,"paymentDevicePlatform");
                // Sends the enum constant's name, not any other representation of the value.
                serializer.text(super.getPaymentDevicePlatform().name());
                serializer.endTag(postregistersyncNs,"paymentDevicePlatform");
              }
              
              
              
            serializer.endTag(postregistersyncNs, "request");
            
            // ********* end request node
              
          serializer.endTag(postregistersyncNs, "logSync");					
          

        // ********** end service node ***************		
          
			serializer.endTag(soapNs, "Body");
      serializer.endTag(soapNs, "Envelope");
			serializer.endDocument();
			
			xml = writer.toString();
				
		} catch (Exception e) {
			// The exception is logged and swallowed, so xml keeps its empty value.
			LogDiagnose.e(LogSyncRequest.tag, "", e, false);
		}
		
    // Logging runs even after a failure, so an empty document is logged too.
    XmlUtil.logPrettyXml(xml);
    
    Log.i(LogSyncRequest.tag, debug());
		return xml;
	}
	
	public String debug(){
		return super.toString();
	}
}
