/*
 * Parses a statusTender SOAP reply into a response object and renders it as a multi-line debug
 * report. parseXml fills fields only when a non-empty tenderReference element is found. It falls
 * back to empty strings, a one-second poll interval, or ERROR for result code and state, and hands
 * additional data to XmlMap and receipts to Receipt.parseXml. Without a tender reference, it looks
 * for a non-empty soap:Fault element and keeps only its faultstring as the refusal reason; if
 * neither is present, no field is set. The response is logged through debug before it is returned.
 */
package com.adyen.xmlmessage;

import android.util.Log;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlMap;
import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.PosResultCode;
import com.adyen.posregister.TenderStates;
import com.adyen.util.Text;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StatusTenderResponse extends com.adyen.posregister.StatusTenderResponse {

    private static final String tag = "adyen-lib-" + StatusTenderResponse.class.getSimpleName();

    public static StatusTenderResponse parseXml(String xml) {

        StatusTenderResponse statusTenderResponse = new StatusTenderResponse();

        Document doc = (Document) XmlUtil.parseXml(xml);

        // A non-empty tenderReference decides whether the reply is read as a regular status result
        // or checked for a SOAP fault.
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "tenderReference"))) {
            if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "tenderReference")))
                statusTenderResponse.setTenderReference(XmlUtil.getElementValue(doc, "tenderReference"));
            else
                statusTenderResponse.setTenderReference("");

            if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "requestReference")))
                statusTenderResponse.setRequestReference(XmlUtil.getElementValue(doc, "requestReference"));
            else
                statusTenderResponse.setRequestReference("");

            if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "refusalReason")))
                statusTenderResponse.setRefusalReason(XmlUtil.getElementValue(doc, "refusalReason"));
            else
                statusTenderResponse.setRefusalReason("");

            if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "authCode")))
                statusTenderResponse.setAuthCode(XmlUtil.getElementValue(doc, "authCode"));
            else
                statusTenderResponse.setAuthCode("");

            // A missing or non-numeric value makes Long.valueOf throw, and the poll interval then
            // defaults to 1 second.
            try {
                statusTenderResponse.setNextTenderStatusPollSeconds(Long.valueOf(XmlUtil.getElementValue(doc, "nextTenderStatusPollSeconds")));
            } catch (Exception ex) {
                statusTenderResponse.setNextTenderStatusPollSeconds(1L);
            }

            // An empty resultCode leaves the result code unset. Only a non-empty name that matches
            // no PosResultCode constant reaches the ERROR fallback.
            try {
                if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "resultCode")))
                    statusTenderResponse.setResultCode(PosResultCode.valueOf(XmlUtil.getElementValue(doc, "resultCode")));
            } catch (Exception ex) {
                statusTenderResponse.setResultCode(PosResultCode.ERROR);
            }

            // Unlike resultCode, a missing state also lands in the catch, because valueOf with a
            // null name throws. State is therefore ERROR whenever it is absent or unknown.
            try {
                statusTenderResponse.setState(TenderStates.valueOf(XmlUtil.getElementValue(doc, "state")));
            } catch (Exception ex) {
                statusTenderResponse.setState(TenderStates.ERROR);
            }

            // Each of these three parts is read only when its node exists; otherwise the field
            // stays unset.
            Node additionalDataNode = XmlUtil.getNode(doc, "additionalData");
            if (additionalDataNode != null) {
                statusTenderResponse.setAdditionalData(XmlMap.parseXml(additionalDataNode));
            }

            if (XmlUtil.getNode(doc, "merchantReceipt") != null) {
                statusTenderResponse.setMerchantReceipt(Receipt.parseXml(XmlUtil.getNode(doc, "merchantReceipt")));
            }

            if (XmlUtil.getNode(doc, "cardHolderReceipt") != null) {
                statusTenderResponse.setCardHolderReceipt(Receipt.parseXml(XmlUtil.getNode(doc, "cardHolderReceipt")));
            }
        } else if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "soap:Fault"))) {
            // SOAP fault: keep the fault string as refusal reason
            statusTenderResponse.setRefusalReason(XmlUtil.getElementValue(doc, "faultstring"));
        }

        Log.i(tag, statusTenderResponse.debug());

        return statusTenderResponse;
    }

    @Override
    public String debug() {

        // Labels are padded so their values line up in one column. Tender reference, request
        // reference and state are printed even when null, as "null". Optional parts are printed
        // only when non-null.
        StringBuilder strdebug = new StringBuilder();

        strdebug.append("\n\nStatusTenderResponse\n");
        strdebug.append("--------------------\n");
        strdebug.append("Tender Reference               : " + getTenderReference() + "\n");
        strdebug.append("Request Reference              : " + getRequestReference() + "\n");
        strdebug.append("State                          : " + getState() + "\n");
        if (getAuthCode() != null) {
            strdebug.append("Authorisation Code             : " + getAuthCode() + "\n");
        }
        if (getMerchantReceipt() != null) {
            strdebug.append("\nMerchant Receipt: " + getMerchantReceipt().debug() + "\n");
        }
        if (getCardHolderReceipt() != null) {
            strdebug.append("Cardholder Receipt: " + getCardHolderReceipt().debug() + "\n");
        }
        if (getAdditionalData() != null) {
            strdebug.append("Additional data                :\n");
            for (Map.Entry<String, String> me : getAdditionalData().entrySet()) {
                // Keys are printed as they are, while each value is passed through
                // Util.getCondensedString first.
                strdebug.append("                                 " + me.getKey() + "=" + Util.getCondensedString(me.getValue()) + "\n" );
            }
        }
        if (getRefusalReason() != null) {
            strdebug.append("Refusal reason                 : " + getRefusalReason() + "\n");
        }
        if (getResultCode() != null) {
            strdebug.append("Result code                    : " + getResultCode().name() + "\n");
        }
        // The poll interval is printed on every call, including after a SOAP fault, when it was
        // never parsed.
        strdebug.append("Next Tender Status Poll Seconds: " + getNextTenderStatusPollSeconds() + "\n");

        return strdebug.toString();
    }

}
