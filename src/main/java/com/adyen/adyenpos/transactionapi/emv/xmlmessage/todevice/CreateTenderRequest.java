/*
 * Builds the SOAP createTender request as a UTF-8 XML string with the Android XmlSerializer,
 * adding a tender-options list to the inherited posregister request fields. getXmlMessage opens
 * the Envelope, Body, createTender and request elements, writes each field in a fixed order, then
 * closes the tags in reverse. Optional fields are written only when non-null. On any serializer
 * exception the string stays empty but is still logged and returned.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class CreateTenderRequest extends com.adyen.posregister.CreateTenderRequest {

    private static final String tag = "adyen-lib-" + CreateTenderRequest.class.getSimpleName();

    /**
     * Held only in this subclass; getXmlMessage reads it through getTenderOptions to fill the
     * options element.
     */
    private List<TenderOptions> tenderOptions;

    public String getXmlMessage()  {
        // Starts empty so that a failure in the try block yields an empty string rather than a
        // partial document.
        String result = "";
        String soapEnvelopeNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
        String ns1 = "http://posregister.services.adyen.com";
        String ns2 = "http://common.services.adyen.com";
        // ns1 holds the request fields, ns2 the currency and value children of both amounts, and
        // ns3 the children of recurring.
        String ns3 = "http://payment.services.adyen.com";

        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            xml.startTag(soapEnvelopeNamespace, "Envelope");
            // The xsd and xsi prefixes are declared as plain attributes on Envelope rather than
            // through setPrefix.
            xml.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xml.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            xml.startTag(soapEnvelopeNamespace, "Body");
            xml.startTag(ns1, "createTender");
            xml.startTag(ns1, "request");

            xml.startTag(ns1, "merchantAccount");
            xml.text(getMerchantAccount());
            xml.endTag(ns1, "merchantAccount");

            xml.startTag(ns1, "terminalId");
            // merchantAccount, terminalId and reference are written unconditionally, whatever
            // their values; the fields after them are skipped when null.
            xml.text(getTerminalId());
            xml.endTag(ns1, "terminalId");

            xml.startTag(ns1, "reference");
            xml.text(getReference());
            xml.endTag(ns1, "reference");

            if (getShopperReference() != null)  {
                xml.startTag(ns1, "shopperReference");
                xml.text(getShopperReference());
                xml.endTag(ns1, "shopperReference");
            }

            if (getShopperEmail() != null)  {
                xml.startTag(ns1, "shopperEmail");
                xml.text(getShopperEmail());
                xml.endTag(ns1, "shopperEmail");
            }

            if (getTransactionType() != null) {
                xml.startTag(ns1, "transactionType");
                xml.text(getTransactionType().name());
                xml.endTag(ns1, "transactionType");
            }

            if (getAmount() != null) {
                xml.startTag(ns1, "amount");
                xml.startTag(ns2, "currency");
                xml.text(getAmount().getCurrency());
                xml.endTag(ns2, "currency");
                xml.startTag(ns2, "value");
                // Concatenating with an empty string turns the value into its text form.
                xml.text("" + getAmount().getValue());
                xml.endTag(ns2, "value");
                xml.endTag(ns1, "amount");
            }

            if (getGratuityAmount() != null) {
                xml.startTag(ns1, "gratuityAmount");
                xml.startTag(ns2, "currency");
                xml.text(getGratuityAmount().getCurrency());
                xml.endTag(ns2, "currency");
                xml.startTag(ns2, "value");
                xml.text("" + getGratuityAmount().getValue());
                xml.endTag(ns2, "value");
                xml.endTag(ns1, "gratuityAmount");
            }

            if (getRecurring() != null) {
                xml.startTag(ns1, "recurring");
                xml.startTag(ns3, "contract");
                xml.text(getRecurring().getContract());
                xml.endTag(ns3, "contract");
                xml.startTag(ns3, "recurringDetailName");
                xml.text(getRecurring().getRecurringDetailName());
                xml.endTag(ns3, "recurringDetailName");
                xml.endTag(ns1, "recurring");
            }

            if (getTenderOptions() != null) {
                // A non-null but empty list still produces an empty options element; each option
                // is written by its enum constant name.
                xml.startTag(ns1, "options");
                for (TenderOptions o: getTenderOptions()) {
                    xml.startTag(ns1, "TenderOptions");
                    xml.text(o.name());
                    xml.endTag(ns1, "TenderOptions");
                }
                xml.endTag(ns1, "options");
            }

            if (getAdditionalData() != null) {
                xml.startTag(ns1, "additionalData");

                Set<Map.Entry<String, String>> entries = getAdditionalData().entrySet();

                for (Map.Entry<String, String> entry : entries)  {
                    // Entries with an empty or null key or value are dropped silently; the rest go
                    // out as entry/key/value elements in the empty namespace, in the map's
                    // iteration order.
                    if (!Text.isEmptyOrNull(entry.getKey()) && !Text.isEmptyOrNull(entry.getValue())) {
                        xml.startTag("", "entry");
                        xml.startTag("", "key");
                        xml.text(entry.getKey());
                        xml.endTag("", "key");
                        xml.startTag("", "value");
                        xml.text(entry.getValue());
                        xml.endTag("", "value");
                        xml.endTag("", "entry");
                    }
                }
                xml.endTag(ns1, "additionalData");
            }

            xml.endTag(ns1, "request");
            xml.endTag(ns1, "createTender");
            xml.endTag(soapEnvelopeNamespace, "Body");
            xml.endTag(soapEnvelopeNamespace, "Envelope");
            xml.endDocument();
            result = writer.toString();
        }
        catch (Exception e) {
            // Logs the exception; result is left as the empty string set above.
            LogDiagnose.e(tag, "", e, true);
        }

        // Runs after the try/catch, so the empty string is also pretty-logged and returned when
        // serialization failed, and the debug text is logged on every call.
        XmlUtil.logPrettyXml(result);
        Log.i(tag, debug());
        return result;
    }


    public List<TenderOptions> getTenderOptions() {
        return tenderOptions;
    }

    public void setTenderOptions(List<TenderOptions> tenderOptions) {
        this.tenderOptions = tenderOptions;
    }

    /**
     * Only delegates to the parent, so the logged debug text cannot include tenderOptions, which
     * is private to this subclass.
     */
    @Override
    public String debug() {
        return super.debug();
    }

}
