/*
 * Parses a createTender SOAP reply into a response object by looking up elements by name in the
 * parsed document. Tender reference, error code and error message are copied as returned. Poll
 * seconds, create status and result code are converted only when their text is non-empty, so
 * absent ones keep the base class default. None of these conversions is caught, so text that is
 * not a long, or that names no enum constant, propagates an exception to the caller.
 */
package com.adyen.xmlmessage;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.PosResultCode;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class CreateTenderResponse extends com.adyen.posregister.CreateTenderResponse {

    private static final String tag = "adyen-lib-" + CreateTenderResponse.class.getSimpleName();

    public static CreateTenderResponse parseXml(String xml) {

        CreateTenderResponse response = new CreateTenderResponse();

        Document doc = (Document) XmlUtil.parseXml(xml);
        response.setTenderReference(XmlUtil.getElementValue(doc, "tenderReference"));
        response.setErrorCode(XmlUtil.getElementValue(doc, "errorCode"));
        response.setErrorMessage(XmlUtil.getElementValue(doc, "errorMessage"));
        // Read as whole seconds, so "5" becomes 5L.
        String nextTenderStatusPoll = XmlUtil.getElementValue(doc, "nextTenderStatusPollSeconds");
        if (!Text.isEmptyOrNull(nextTenderStatusPoll)) {
            response.setNextTenderStatusPoll(Long.valueOf(nextTenderStatusPoll));
        }
        String createStatus = XmlUtil.getElementValue(doc, "createStatus");
        if (!Text.isEmptyOrNull(createStatus)) {
            response.setStatus(com.adyen.posregister.CreateTenderResponse.Status.valueOf(createStatus));
        }
        String resultCode = XmlUtil.getElementValue(doc, "resultCode");
        if (!Text.isEmptyOrNull(resultCode)) {
            response.setResultCode(PosResultCode.valueOf(resultCode));
        }

        Log.i(tag, response.debug());

        return response;
    }

    @Override
    public String debug() {
        return super.debug();
    }
}
