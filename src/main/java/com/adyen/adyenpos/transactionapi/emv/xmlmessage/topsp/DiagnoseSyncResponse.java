/*
 * Parses a diagnoseSync SOAP response into the inherited response fields and formats them for the
 * log. Each string field is set to the element's text when it is non-empty, and to an empty string
 * otherwise. status becomes a LogSyncStatus constant or null. parseXml logs the debug output
 * before returning, and that output shows the error and rejection pairs only when their codes are
 * set.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class DiagnoseSyncResponse extends com.adyen.services.posregistersync.DiagnoseSyncResponse {
	private final static String tag = "adyen-lib-" + DiagnoseSyncResponse.class.getSimpleName();

	/**
	 * Each element is looked up twice, once for the test and once for the value. A status naming
	 * no LogSyncStatus constant makes valueOf throw IllegalArgumentException out of this method.
	 */
	public static DiagnoseSyncResponse parseXml(String xml) {
		DiagnoseSyncResponse diagnoseSyncResponse = new DiagnoseSyncResponse();
		Document document = (Document) XmlUtil.parseXml(xml);

		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "pspReference"))) {
			diagnoseSyncResponse.setPspReference(XmlUtil.getElementValue(document, "pspReference"));
		} else {
			// Normalised to an empty string, so getPspReference returns "" rather than null when
			// the element is absent or empty.
			diagnoseSyncResponse.setPspReference("");
		}
		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "rejectionCode"))) {
			diagnoseSyncResponse.setRejectionCode(XmlUtil.getElementValue(document, "rejectionCode"));
		} else {
			diagnoseSyncResponse.setRejectionCode("");
		}
		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "rejectionMessage"))) {
			diagnoseSyncResponse.setRejectionMessage(XmlUtil.getElementValue(document, "rejectionMessage"));
		} else {
			diagnoseSyncResponse.setRejectionMessage("");
		}
		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "errorCode"))) {
			diagnoseSyncResponse.setErrorCode(XmlUtil.getElementValue(document, "errorCode"));
		} else {
			diagnoseSyncResponse.setErrorCode("");
		}
		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "errorMessage"))) {
			diagnoseSyncResponse.setErrorMessage(XmlUtil.getElementValue(document, "errorMessage"));
		} else {
			diagnoseSyncResponse.setErrorMessage("");
		}
		if(!Text.isEmptyOrNull(XmlUtil.getElementValue(document, "status"))) {
			diagnoseSyncResponse.setStatus(LogSyncStatus.valueOf(XmlUtil.getElementValue(document, "status")));
		} else {
			// A missing or empty status leaves status null, which debug then skips.
			diagnoseSyncResponse.setStatus(null);
		}
		Log.i(tag, diagnoseSyncResponse.debug());
		return diagnoseSyncResponse;
	}

	/**
	 * Each pair is gated on its code alone, so a message without its code is not printed. For
	 * example, a response carrying only pspReference prints the header, that one line and the
	 * closing rule.
	 */
	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n-----------------------\n");
		sb.append("DiagnoseSyncResponse\n");
		sb.append("-----------------------\n");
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
