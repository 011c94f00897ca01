/*
 * Turns an updateTender SOAP response string into a response object. It looks up elements by name
 * with XmlUtil, copies their text into the inherited setters, and then logs the result.
 * tenderReference and requestReference are copied as returned, while the poll interval and the
 * result code are set only when present and non-empty.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.UpdateResultCodes;

import org.w3c.dom.Document;

/**
 * This class is an override of the sdk class. It adds functionality to create the object from an xml message string.
 */
public class UpdateTenderResponse extends com.adyen.posregister.UpdateTenderResponse {
	private final static String tag = "adyen-lib-" + UpdateTenderResponse.class.getSimpleName();

	/**
	 * A malformed poll value is logged and skipped. A resultCode naming no UpdateResultCodes
	 * constant makes valueOf throw IllegalArgumentException, which this method does not catch.
	 */
	public static UpdateTenderResponse parseXml(String xml) {
		UpdateTenderResponse updateTenderResponse = new UpdateTenderResponse();
		Document document = (Document) XmlUtil.parseXml(xml);

		updateTenderResponse.setTenderReference(XmlUtil.getElementValue(document, "tenderReference"));
		updateTenderResponse.setRequestReference(XmlUtil.getElementValue(document, "requestReference"));
		try {
			String pollSecond = XmlUtil.getElementValue(document, "nextTenderStatusPollSeconds");
			if(pollSecond!=null && !"".equals(pollSecond)) {
				// For example, "5" becomes 5L, while "abc" throws NumberFormatException and leaves
				// the field unset.
				updateTenderResponse.setNextTenderStatusPollSeconds(Long.valueOf(pollSecond));
			}
		}catch(NumberFormatException nfe) {
			Log.i(tag, "could not get nexttenderstatuspollseconds", nfe);
		}
		String resultCode = XmlUtil.getElementValue(document, "resultCode");
		if(resultCode != null && !"".equals(resultCode)) {
			updateTenderResponse.setResultCode(UpdateResultCodes.valueOf(resultCode));
		}

		Log.i(tag, updateTenderResponse.debug());
		return updateTenderResponse;
	}

	@Override
	public String debug() {
		return super.debug();
	}
}
