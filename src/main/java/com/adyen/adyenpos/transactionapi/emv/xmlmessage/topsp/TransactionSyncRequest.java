/*
 * Serializes the inherited pos register id and transaction list into a SOAP envelope with the
 * Android XmlSerializer, nesting Envelope, Body, transactionSync and request. Each transaction
 * becomes one TransactionItem element carrying terminalId, batchId, transactionId and
 * transactionData text. Every startTag must be closed by a matching endTag in reverse order, which
 * the straight-line structure keeps. getXmlMessage logs both the produced XML and the debug text
 * before returning, and it returns an empty string if any serializer step throws.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistersync.TransactionItem;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Processed payment information to be synced with the TOPSP server
 *
 */
public class TransactionSyncRequest extends com.adyen.services.posregistersync.TransactionSyncRequest {

    private static final String tag = "adyen-lib-" + TransactionSyncRequest.class.getSimpleName();

        /**
         * Creates XML message as part of parsing processed payment information
         *
         * @return
         *         Returns XML message with part of parsing processed payment information
         */
    public String getXmlMessage() {

        XmlSerializer serializer;

        // The empty namespace lets the two xmlns attributes be written on Envelope under their
        // literal prefixed names.
        String namespace = "";
        String namespaceSoap = "http://schemas.xmlsoap.org/soap/envelope/";
        String namespacePos = "http://posregistersync.services.adyen.com";

        serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // This stays empty unless every step up to endDocument succeeds, and it is what a caller
        // receives on failure.
        String xmlOutput = "";

        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);
            serializer.startTag(namespaceSoap, "Envelope");

            serializer.attribute(namespace, "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute(namespace, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

            serializer.startTag(namespaceSoap, "Body");
            serializer.startTag(namespacePos, "transactionSync");

            serializer.startTag(namespacePos, "request");

            serializer.startTag(namespacePos, "posRegisterId");
            serializer.text(this.getPosRegisterId());
            serializer.endTag(namespacePos, "posRegisterId");

            // A null list omits transactionList entirely, while an empty list still writes an
            // empty transactionList element.
            if (this.getTransactionList() != null ) {
                serializer.startTag(namespacePos, "transactionList");

                for (com.adyen.services.posregistersync.TransactionItem transactionItem : this.getTransactionList()) {

                    serializer.startTag(namespacePos, "TransactionItem");

                    serializer.startTag(namespacePos, "terminalId");
                    serializer.text(transactionItem.getTerminalId());
                    serializer.endTag(namespacePos, "terminalId");

                    serializer.startTag(namespacePos, "batchId");
                    serializer.text(transactionItem.getBatchId());
                    serializer.endTag(namespacePos, "batchId");

                    serializer.startTag(namespacePos, "transactionId");
                    serializer.text(transactionItem.getTransactionId());
                    serializer.endTag(namespacePos, "transactionId");

                    serializer.startTag(namespacePos, "transactionData");
                    // The byte array is turned into text with the platform default charset before
                    // it is written.
                    serializer.text(new String(transactionItem.getTransactionData()));
                    serializer.endTag(namespacePos, "transactionData");

                    serializer.endTag(namespacePos, "TransactionItem");
                }
                serializer.endTag(namespacePos, "transactionList");
            }
            serializer.endTag(namespacePos, "request");

            serializer.endTag(namespacePos, "transactionSync");
            serializer.endTag(namespaceSoap, "Body");
            serializer.endTag(namespaceSoap, "Envelope");

            // The writer is read only after endDocument, so the output has been flushed and is
            // complete.
            serializer.endDocument();
            xmlOutput = writer.toString();
        } catch (Exception e) {
            // The exception is logged and swallowed, so control falls through to the logging calls
            // and the empty result.
            LogDiagnose.e(tag, "", e, false);
        }

        // This runs on success and failure alike, and it logs an empty document when serialization
        // failed.
        XmlUtil.logPrettyXml(xmlOutput);
        Log.i(tag, this.debug());

        return xmlOutput;
    }

    /**
     * Returns a logging string
     *
     * @return
     *         Returns a logging string
     */
    public String debug() {

        // Lists posRegisterId and each item's fields. Transaction data is shortened through
        // Util.getCondensedString rather than printed whole.
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nTransactionSyncRequest\n");
        sb.append("----------------------\n");
        sb.append("posRegisterId       : " + this.getPosRegisterId() + "\n");

        if (this.getTransactionList() != null) {
            for (TransactionItem transactionItem : this.getTransactionList()) {
                sb.append("TransactionItem\n");
                sb.append("terminalId     : " + transactionItem.getTerminalId() + "\n");
                sb.append("batchId        : " + transactionItem.getBatchId() + "\n");
                sb.append("transactionId  : " + transactionItem.getTransactionId() + "\n");
                sb.append("TransactionData: " + Util.getCondensedString(new String(transactionItem.getTransactionData())) + "\n");
            }
        }

        return sb.toString();
    }

}
