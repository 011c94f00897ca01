/*
 * Serializes a batchSync SOAP request and renders a readable debug summary of the same data.
 * getXmlMessage writes posRegisterId and, when the batch list is set, one BatchSync element per
 * entry, each holding terminalId, batchId and the processor data bytes as text. On any exception
 * it logs the error and returns an empty string. Every call logs both the pretty-printed message
 * and the debug summary.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistersync.BatchSync;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class BatchSyncRequest extends com.adyen.services.posregistersync.BatchSyncRequest {
	private final static String tag = "adyen-lib-" + BatchSyncRequest.class.getSimpleName();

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
			serializer.startTag(namespaceNs1, "batchSync");
			serializer.startTag(namespaceNs1, "request");

			serializer.startTag(namespaceNs1, "posRegisterId");
			// posRegisterId is written with no null check.
			serializer.text(getPosRegisterId());
			serializer.endTag(namespaceNs1, "posRegisterId");

			// A null list omits batchSyncList entirely, while an empty list yields an empty
			// batchSyncList element.
			if(getBatchSyncList()!=null) {
				serializer.startTag(namespaceNs1, "batchSyncList");

				for(BatchSync batchSync : getBatchSyncList()) {
					serializer.startTag(namespaceNs1, "BatchSync");

					serializer.startTag(namespaceNs1, "terminalId");
					serializer.text(batchSync.getTerminalId());
					serializer.endTag(namespaceNs1, "terminalId");

					serializer.startTag(namespaceNs1, "batchId");
					serializer.text(batchSync.getBatchId());
					serializer.endTag(namespaceNs1, "batchId");

					serializer.startTag(namespaceNs1, "syncToProcessorData");
					// The byte array is decoded with the platform default charset, so the bytes
					// must already be text in that encoding to survive into the XML.
					serializer.text(new String(batchSync.getSyncToProcessorData()));
					serializer.endTag(namespaceNs1, "syncToProcessorData");

					serializer.endTag(namespaceNs1, "BatchSync");
				}
				serializer.endTag(namespaceNs1, "batchSyncList");
			}

			serializer.endTag(namespaceNs1, "request");
			serializer.endTag(namespaceNs1, "batchSync");
			serializer.endTag(namespaceSoap, "Body");
			serializer.endTag(namespaceSoap, "Envelope");

			serializer.endDocument();
			message = writer.toString();
		} catch(Exception e) {
			// Logged and swallowed, so message stays empty while the logging below still runs.
			LogDiagnose.e(tag, "", e, true);
		}

		// The whole message is pretty-logged on every call, with no condition on its content.
		XmlUtil.logPrettyXml(message);
		Log.i(tag, this.debug());
		return message;
	}

	/**
	 * Builds a labelled, column-aligned dump with one block per BatchSync. The processor data is
	 * passed through Util.getCondensedString instead of being printed in full. A null list gives
	 * just the header and posRegisterId.
	 */
	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nBatchSyncRequest\n");
		sb.append("----------------\n");
		sb.append("posRegisterId       : " + getPosRegisterId() + "\n");
		if(getBatchSyncList() != null) {
			for(BatchSync batchSync : getBatchSyncList()) {
				sb.append("BatchSync\n");
				sb.append("terminalId         : " + batchSync.getTerminalId() + "\n");
				sb.append("batchId            : " + batchSync.getBatchId() + "\n");
				sb.append("syncToProcessorData: " + Util.getCondensedString(new String(batchSync.getSyncToProcessorData())) + "\n");
			}
		}
		return sb.toString();
	}
}
