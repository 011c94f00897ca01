/*
 * Builds the SOAP identifyPaymentDevice request as a UTF-8 XML string. It takes the merchant
 * account and options from the inherited request fields, and the register's MAC address and
 * configured name from DevicePreferences. getXmlMessage needs an Android Context for those
 * preferences; on any serializer exception it logs the error and returns an empty string. debug
 * gives a plain-text summary that getXmlMessage logs after building the message.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.PaymentDeviceOption;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class IdentifyPaymentDeviceRequest extends com.adyen.posregister.IdentifyPaymentDeviceRequest {

    private static final String tag = "adyen-lib-" + IdentifyPaymentDeviceRequest.class.getSimpleName();

    public String getXmlMessage(final Context ctx)  {
        // Created fresh on each call, so the values sent are the stored preferences at call time,
        // not the posRegisterMacAddress or posRegisterConfiguredName fields of this object.
        DevicePreferences devicePreferences = new DevicePreferences(ctx);

        String result = "";
        String soapEnvelopeNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
        String ns1 = "http://posregister.services.adyen.com";
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            xml.startTag(soapEnvelopeNamespace, "Envelope");
            xml.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xml.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            xml.startTag(soapEnvelopeNamespace, "Body");
            xml.startTag(ns1, "identifyPaymentDevice");
            xml.startTag(ns1, "request");

            xml.startTag(ns1, "merchantAccount");
            xml.text(getMerchantAccount());
            xml.endTag(ns1, "merchantAccount");

            xml.startTag(ns1, "posRegisterMacAddress");
            xml.text(devicePreferences.getMacAddress());
            xml.endTag(ns1, "posRegisterMacAddress");

            xml.startTag(ns1, "posRegisterConfiguredName");
            xml.text(devicePreferences.getConfiguredName());
            xml.endTag(ns1, "posRegisterConfiguredName");

            // Options appear only when the list is non-null; an empty list yields an empty options
            // element, and each option is written by its enum name.
            if (getOptions() != null) {
                xml.startTag(ns1, "options");
                for (PaymentDeviceOption option : getOptions()) {
                    xml.startTag(ns1, "PaymentDeviceOption");
                    xml.text(option.name());
                    xml.endTag(ns1, "PaymentDeviceOption");
                }
                xml.endTag(ns1, "options");
            }

            xml.endTag(ns1, "request");
            xml.endTag(ns1, "identifyPaymentDevice");
            xml.endTag(soapEnvelopeNamespace, "Body");
            xml.endTag(soapEnvelopeNamespace, "Envelope");
            xml.endDocument();

            result = writer.toString();
        }
        catch (Exception e) {
            LogDiagnose.e(tag, "", e, true);
        }

        // Reached after the catch as well, so a failed build logs and returns the empty string.
        XmlUtil.logPrettyXml(result);
        Log.i(tag, debug());
        return result;
    }


    @Override
    public String debug() {
        StringBuilder buf = new StringBuilder();
        buf.append("\n\n");
        buf.append("IdentifyPaymentDeviceRequest\n");
        buf.append("----------------------------\n");
        // Prints the inherited posRegister fields, which can differ from the DevicePreferences
        // values written into the XML; the padding keeps the colons aligned.
        buf.append("merchantAccount          : ").append(getMerchantAccount()).append("\n");
        buf.append("posRegisterConfiguredName: ").append(getPosRegisterConfiguredName()).append("\n");
        buf.append("posRegisterMacAddress    : ").append(getPosRegisterMacAddress()).append("\n");
        return buf.toString();
    }


}
