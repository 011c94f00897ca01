/*
 * Parses a registerDevice SOAP reply into a response whose status is set either from the reply or
 * to Failed. On the Failed path, the extracted error text is kept in soaperror. A debug summary is
 * logged before the response is returned.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.text.TextUtils;
import android.util.Log;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class RegisterDeviceResponse extends com.adyen.services.posregistration.RegisterDeviceResponse{
	
	private static final String tag = "adyen-lib-" + RegisterDeviceResponse.class.getSimpleName();
	
	/**
	 * Filled only on the failure path, and stays null when a status was parsed.
	 */
	public String soaperror;

	public static  RegisterDeviceResponse parseXml(String xml){
		RegisterDeviceResponse registerDeviceResponse = new RegisterDeviceResponse();
    Document doc = (Document)XmlUtil.parseXml(xml);
    if(!Text.isEmptyOrNull(XmlUtil.getElementValue(doc,"registerDeviceStatus"))){
      // Status text that is not a constant name makes valueOf throw IllegalArgumentException.
      registerDeviceResponse.setRegisterDeviceStatus(com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.valueOf(XmlUtil.getElementValue(doc,"registerDeviceStatus")));
    } else {
      // A SOAP fault is tried first. When that yields null or empty text, an HTML error is
      // extracted from the same reply instead.
      String error = Util.getSoapError(xml);
      if (TextUtils.isEmpty(error)) {
        error = Util.getHtmlError(xml);
      }
      registerDeviceResponse.soaperror = error;
    	registerDeviceResponse.setRegisterDeviceStatus(com.adyen.services.posregistration.RegisterDeviceResponse.RegisterDeviceStatus.Failed);
    }

    Log.i(RegisterDeviceResponse.tag, registerDeviceResponse.debug());
		return registerDeviceResponse;
	}	
	

  public String debug() {
    StringBuilder sb = new StringBuilder();
    StringBuilder registerdevicestatus = new StringBuilder();
    StringBuilder fleetCode = new StringBuilder();

    sb.append("\n\n");
    sb.append("--------------------\n");
    sb.append("RegisterDeviceResponse\n");
    sb.append("--------------------\n");

    registerdevicestatus.append("registerdevicestatus : ").append(this.getRegisterDeviceStatus()).append("\n");
    sb.append(registerdevicestatus);

    fleetCode.append("fleetCode : ").append(this.getFleetCode()).append("\n");
    sb.append(fleetCode);

    sb.append("--------------------\n");

    return sb.toString();
  }



}
