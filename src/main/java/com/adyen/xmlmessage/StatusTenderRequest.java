/*
 * Serializes the merchant account, the terminal id and, when set, the tender reference into a
 * statusTender SOAP envelope as a UTF-8 string. It follows the same serializer steps as the
 * createTender request. On any exception the failure is logged and an empty string is returned,
 * and the message and debug text are logged in either case.
 */
package com.adyen.xmlmessage;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class StatusTenderRequest extends com.adyen.posregister.StatusTenderRequest {

    private static final String tag = "adyen-lib-" + StatusTenderRequest.class.getSimpleName();

    @Override
    public String debug() {
        return super.debug();
    }

    /**
     * Builds a fresh message on every call from the current field values.
     */
    public String getXmlMessage() {

        String xmlMessage = "";

        String xmlns = "http://posregister.services.adyen.com";
        String xmlnsSoapEnvelope = "http://schemas.xmlsoap.org/soap/envelope/";

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", true);
            serializer.startTag(xmlnsSoapEnvelope, "Envelope");
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag(xmlnsSoapEnvelope, "Body");

            serializer.startTag(xmlns, "statusTender");

            serializer.startTag(xmlns, "request");

            // Merchant account and terminal id are written without a null check, so both are
            // expected to be set.
            serializer.startTag(xmlns, "merchantAccount");
            serializer.text(getMerchantAccount());
            serializer.endTag(xmlns, "merchantAccount");

            serializer.startTag(xmlns, "terminalId");
            serializer.text(getTerminalId());
            serializer.endTag(xmlns, "terminalId");

            // The tender reference is optional here. Without it, the request carries only the
            // merchant account and the terminal id.
            if (getTenderReference() != null) {
                serializer.startTag(xmlns, "tenderReference");
                serializer.text(getTenderReference());
                serializer.endTag(xmlns, "tenderReference");
            }

            serializer.endTag(xmlns, "request");
            serializer.endTag(xmlns, "statusTender");
            serializer.endTag(xmlnsSoapEnvelope, "Body");
            serializer.endTag(xmlnsSoapEnvelope, "Envelope");
            serializer.endDocument();

            // Assigned only after endDocument completes, so a partially written document is never
            // returned.
            xmlMessage = writer.toString();

        } catch (Exception ex) {
            LogDiagnose.e(tag, "", ex, true);
        }

        // Logged even when the message is empty after a failure.
        XmlUtil.logPrettyXml(xmlMessage);

        Log.i(tag, debug());

        return xmlMessage;
    }
}
