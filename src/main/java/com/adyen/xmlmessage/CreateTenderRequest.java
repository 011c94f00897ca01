/*
 * Builds the SOAP envelope for a createTender call as a UTF-8 XML string. The values come from the
 * inherited request getters and from the tender options held here. getXmlMessage writes the
 * envelope, body and request elements in a fixed order and adds optional elements only when their
 * getter returns non-null. It then logs the XML and the debug text and returns the string. Any
 * exception during serialization is logged and results in an empty string rather than a thrown
 * error, so callers have to treat an empty message as failure.
 */
package com.adyen.xmlmessage;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class CreateTenderRequest extends com.adyen.posregister.CreateTenderRequest {

    private static final String tag = "adyen-lib-" + CreateTenderRequest.class.getSimpleName();

    /**
     * Set through setTenderOptions. When null, no options element is written; when empty, an empty
     * options element is still written.
     */
    private List<TenderOptions> tenderOptions;

    @Override
    public String debug() {
        return super.debug();
    }

    /**
     * Serializes the current field values on each call and caches nothing, so changing a field
     * between calls changes the next message.
     */
    public String getXmlMessage() {

        // Stays empty if any serializer step throws, so the empty string is what callers get on
        // failure.
        String xmlMessage = "";

        String xmlns = "http://posregister.services.adyen.com";
        String xmlnsCommon = "http://common.services.adyen.com";
        String xmlnsPayment = "http://payment.services.adyen.com";
        String xmlnsSoapEnvelope = "http://schemas.xmlsoap.org/soap/envelope/";

        // Output goes to an in-memory StringWriter. setOutput has to come before startDocument, or
        // the serializer has nowhere to write.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);

            // The XML declaration carries standalone=true. The xsd and xsi prefixes are declared
            // as plain attributes on Envelope, not through prefix mapping.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(xmlnsSoapEnvelope, "Envelope");
            serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag(xmlnsSoapEnvelope, "Body");

            serializer.startTag(xmlns, "createTender");

            serializer.startTag(xmlns, "request");

            // merchantAccount, terminalId and reference are written without a null check, unlike
            // every field after them, so they are expected to be set.
            serializer.startTag(xmlns, "merchantAccount");
            serializer.text(getMerchantAccount());
            serializer.endTag(xmlns, "merchantAccount");

            serializer.startTag(xmlns, "terminalId");
            serializer.text(getTerminalId());
            serializer.endTag(xmlns, "terminalId");

            serializer.startTag(xmlns, "reference");
            serializer.text(getReference());
            serializer.endTag(xmlns, "reference");

            if (getShopperReference() != null) {
                serializer.startTag(xmlns, "shopperReference");
                serializer.text(getShopperReference());
                serializer.endTag(xmlns, "shopperReference");
            }

            if (getShopperEmail() != null) {
                serializer.startTag(xmlns, "shopperEmail");
                serializer.text(getShopperEmail());
                serializer.endTag(xmlns, "shopperEmail");
            }

            if (getTransactionType() != null) {
                serializer.startTag(xmlns, "transactionType");
                // Written as the enum constant's name.
                serializer.text(getTransactionType().name());
                serializer.endTag(xmlns, "transactionType");
            }

            if (getAmount() != null) {
                serializer.startTag(xmlns, "amount");

                // Currency and value are nested in the common namespace inside the posregister
                // amount element. The value is its string form, so 1000 is written as "1000".
                serializer.startTag(xmlnsCommon, "currency");
                serializer.text(getAmount().getCurrency());
                serializer.endTag(xmlnsCommon, "currency");

                serializer.startTag(xmlnsCommon, "value");
                serializer.text("" + getAmount().getValue());
                serializer.endTag(xmlnsCommon, "value");

                serializer.endTag(xmlns, "amount");
            }

            if (getGratuityAmount() != null) {
                serializer.startTag(xmlns, "gratuityAmount");

                serializer.startTag(xmlnsCommon, "currency");
                serializer.text(getGratuityAmount().getCurrency());
                serializer.endTag(xmlnsCommon, "currency");

                serializer.startTag(xmlnsCommon, "value");
                serializer.text("" + getGratuityAmount().getValue());
                serializer.endTag(xmlnsCommon, "value");

                serializer.endTag(xmlns, "gratuityAmount");
            }

            if (getRecurring() != null) {
                serializer.startTag(xmlns, "recurring");

                // Recurring details use the payment namespace for their children.
                serializer.startTag(xmlnsPayment, "contract");
                serializer.text(getRecurring().getContract());
                serializer.endTag(xmlnsPayment, "contract");

                serializer.startTag(xmlnsPayment, "recurringDetailName");
                serializer.text(getRecurring().getRecurringDetailName());
                serializer.endTag(xmlnsPayment, "recurringDetailName");

                serializer.endTag(xmlns, "recurring");
            }

            if (getTenderOptions() != null) {
                serializer.startTag(xmlns, "options");

                // Each option becomes its own TenderOptions element holding the enum name, in list
                // order.
                for (TenderOptions entry : getTenderOptions()) {
                    serializer.startTag(xmlns, "TenderOptions");
                    serializer.text(entry.name());
                    serializer.endTag(xmlns, "TenderOptions");
                }

                serializer.endTag(xmlns, "options");
            }

            // Entries whose key or value is null or empty are skipped silently. If every entry is
            // skipped, an empty additionalData element is still sent. The entry, key and value
            // children use an empty namespace, unlike their parent.
            if (getAdditionalData() != null) {
                serializer.startTag(xmlns, "additionalData");
                for (Map.Entry<String, String> entry : getAdditionalData().entrySet()) {
                    if (!Text.isEmptyOrNull(entry.getKey()) && !Text.isEmptyOrNull(entry.getValue())) {
                        serializer.startTag("", "entry");
                        serializer.startTag("", "key");
                        serializer.text(entry.getKey());
                        serializer.endTag("", "key");
                        serializer.startTag("", "value");
                        serializer.text(entry.getValue());
                        serializer.endTag("", "value");
                        serializer.endTag("", "entry");
                    }
                }
                serializer.endTag(xmlns, "additionalData");
            }

            if (getStore() != null) {
                serializer.startTag(xmlns, "store");
                serializer.text(getStore());
                serializer.endTag(xmlns, "store");
            }

            // Closing tags must mirror the opening order exactly, innermost first.
            serializer.endTag(xmlns, "request");
            serializer.endTag(xmlns, "createTender");
            serializer.endTag(xmlnsSoapEnvelope, "Body");
            serializer.endTag(xmlnsSoapEnvelope, "Envelope");
            serializer.endDocument();

            xmlMessage = writer.toString();

        } catch (Exception ex) {
            LogDiagnose.e(tag, "", ex, true);
        }

        // Runs even after a failure, in which case the empty string is what gets logged.
        XmlUtil.logPrettyXml(xmlMessage);

        Log.i(tag, debug());

        return xmlMessage;
    }

    public List<TenderOptions> getTenderOptions() {
        return tenderOptions;
    }

    public void setTenderOptions(List<TenderOptions> tenderOptions) {
        this.tenderOptions = tenderOptions;
    }
}
