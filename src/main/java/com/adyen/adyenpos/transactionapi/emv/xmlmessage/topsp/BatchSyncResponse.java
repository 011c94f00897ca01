/*
 * Parses a batchSync SOAP response into the inherited response fields and formats them for the
 * log. parseXml looks up each element by name, storing its text when present and an empty string
 * otherwise. As a result, the string getters it sets are never null after parsing, while status is
 * mapped to a BatchSyncStatus constant or left null. debug prints the error and rejection pairs
 * only when their codes are non-empty.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class BatchSyncResponse extends com.adyen.services.posregistersync.BatchSyncResponse {
	private final static String tag = "adyen-lib-" + BatchSyncResponse.class.getSimpleName();

	/**
	 * Each element is looked up twice, once for the emptiness test and once for the value. A
	 * status naming no BatchSyncStatus constant makes valueOf throw IllegalArgumentException out
	 * of this method.
	 */
	public static BatchSyncResponse parseXml(String xml) {
		BatchSyncResponse batchSyncResponse = new BatchSyncResponse();
		Document document = (Document) XmlUtil.parseXml(xml);

		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "pspReference"))) {
			batchSyncResponse.setPspReference(XmlUtil.getElementValue(document, "pspReference"));
		} else {
			// Normalised to an empty string, so getPspReference returns "" rather than null when
			// the element is absent or empty.
			batchSyncResponse.setPspReference("");
		}
		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "rejectionCode"))) {
			batchSyncResponse.setRejectionCode(XmlUtil.getElementValue(document, "rejectionCode"));
		} else {
			batchSyncResponse.setRejectionCode("");
		}
		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "rejectionMessage"))) {
			batchSyncResponse.setRejectionMessage(XmlUtil.getElementValue(document, "rejectionMessage"));
		} else {
			batchSyncResponse.setRejectionMessage("");
		}
		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "errorCode"))) {
			batchSyncResponse.setErrorCode(XmlUtil.getElementValue(document, "errorCode"));
		} else {
			batchSyncResponse.setErrorCode("");
		}
		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "errorMessage"))) {
			batchSyncResponse.setErrorMessage(XmlUtil.getElementValue(document, "errorMessage"));
		} else {
			batchSyncResponse.setErrorMessage("");
		}
		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "status"))) {
			batchSyncResponse.setStatus(BatchSyncStatus.valueOf(XmlUtil.getElementValue(document, "status")));
		} else {
			// A missing or empty status leaves status null, which debug then skips.
			batchSyncResponse.setStatus(null);
		}
		Log.i(tag, batchSyncResponse.debug());
		return batchSyncResponse;
	}

	/**
	 * Each pair is gated on its code alone, so an errorMessage with an empty errorCode is not
	 * printed. pspReference is always printed, as an empty value if none was returned.
	 */
	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n-----------------\n");
		sb.append("BatchSyncResponse\n");
		sb.append("-----------------\n");
		sb.append("pspReference     : " + getPspReference() + "\n");
		if(!Text.isEmptyOrNull(getErrorCode())) {
			sb.append("errorCode        : " + getErrorCode() + "\n");
			sb.append("errorMessage     : " + getErrorMessage() + "\n");
		}
		if(!Text.isEmptyOrNull(getRejectionCode())) {
			sb.append("rejectionCode    : " + getRejectionCode() + "\n");
			sb.append("rejectionMessage : " + getRejectionMessage() + "\n");
		}
		if(getStatus()!=null) {
			sb.append("status           : " + getStatus().name() + "\n");
		}
		sb.append("-----------------\n");
		return sb.toString();
	}
}
