/*
 * Parses a logSync SOAP reply into a response object and logs a summary of it. Each text field
 * falls back to an empty string when its element is missing or empty, and status falls back to
 * null. As a result, status is the only field that can end up null.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class LogSyncResponse extends com.adyen.services.posregistersync.LogSyncResponse{
	
	private static final String tag = "adyen-lib-" + LogSyncResponse.class.getSimpleName();
	
	public static  LogSyncResponse parseXml(String xml){
	  
	  LogSyncResponse logSyncResponse = new LogSyncResponse();
	  
	  // Each lookup below is made twice: once for the emptiness test and once for the value that
	  // is stored.
	  Document doc = (Document)XmlUtil.parseXml(xml);

	  if(!Text.isEmptyOrNull(XmlUtil.getElementValue(doc,"pspReference")))
	    logSyncResponse.setPspReference(XmlUtil.getElementValue(doc,"pspReference"));
    else
      logSyncResponse.setPspReference("");

	  if(!Text.isEmptyOrNull(XmlUtil.getElementValue(doc,"rejectionCode")))
	    logSyncResponse.setRejectionCode(XmlUtil.getElementValue(doc,"rejectionCode"));
    else
      logSyncResponse.setRejectionCode("");
	  
    if(!Text.isEmptyOrNull(XmlUtil.getElementValue(doc,"rejectionMessage")))
      logSyncResponse.setRejectionMessage(XmlUtil.getElementValue(doc,"rejectionMessage"));
    else
      logSyncResponse.setRejectionMessage("");
    
    if(!Text.isEmptyOrNull(XmlUtil.getElementValue(doc,"errorCode")))
      logSyncResponse.setErrorCode(XmlUtil.getElementValue(doc,"errorCode"));
    else
      logSyncResponse.setErrorCode("");

    if(!Text.isEmptyOrNull(XmlUtil.getElementValue(doc,"errorMessage")))
      logSyncResponse.setErrorMessage(XmlUtil.getElementValue(doc,"errorMessage"));
    else
      logSyncResponse.setErrorMessage("");
    
    if(!Text.isEmptyOrNull(XmlUtil.getElementValue(doc,"status")))
      logSyncResponse.setStatus(com.adyen.services.posregistersync.LogSyncResponse.LogSyncStatus.valueOf(XmlUtil.getElementValue(doc,"status")));
    else
      logSyncResponse.setStatus(null);

    Log.i(LogSyncResponse.tag, logSyncResponse.debug());
		return logSyncResponse;
	}	
	

  public String debug() {
    StringBuilder sb = new StringBuilder();

    sb.append("\n\n-----------------------\n");
    sb.append("LogSyncResponse\n");
    sb.append("-----------------------\n");

    // pspReference is always printed. After parseXml it is an empty string, never null, when
    // absent.
    sb.append("pspReference     : "+this.getPspReference()+"\n");

    // Each error pair and rejection pair is printed only when its code is non-empty. The check is
    // keyed on the code, so a message set without a code is not shown.
    if(!Text.isEmptyOrNull(this.getErrorCode())){
      sb.append("errorCode        : "+this.getErrorCode()+"\n");
      sb.append("errorMessage     : "+this.getErrorMessage()+"\n");
    }
    
    if(!Text.isEmptyOrNull(this.getRejectionCode())){
      sb.append("rejectionCode    : "+this.getRejectionCode()+"\n");
      sb.append("rejectionMessage : "+this.getRejectionMessage()+"\n");
    }
    
    if(this.getStatus()!=null)
      sb.append("status           : "+this.getStatus().name()+"\n");
    
    sb.append("-----------------\n");
    
    return sb.toString();
  }



}
