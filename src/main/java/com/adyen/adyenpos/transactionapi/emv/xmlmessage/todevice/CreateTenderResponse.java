/*
 * Parses a createTender SOAP response string into a CreateTenderResponse, reading each field by
 * element name from the whole document with XmlUtil and logging the result.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.PosResultCode;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class CreateTenderResponse extends com.adyen.posregister.CreateTenderResponse {

    private static final String tag = "adyen-lib-" + CreateTenderResponse.class.getSimpleName();

    public static CreateTenderResponse parseXml(final String xmlString) {
        CreateTenderResponse x = new CreateTenderResponse();
        Document doc = (Document) XmlUtil.parseXml(xmlString);

        // parse the document
        x.setTenderReference(XmlUtil.getElementValue(doc, "tenderReference"));
        x.setErrorCode(XmlUtil.getElementValue(doc, "errorCode"));
        x.setErrorMessage(XmlUtil.getElementValue(doc, "errorMessage"));
        String nextTenderStatusPoll = XmlUtil.getElementValue(doc, "nextTenderStatusPollSeconds");
        // Empty or absent values leave the field unset; a non-numeric value makes Long.valueOf
        // throw NumberFormatException, which is not caught here.
        if (!Text.isEmptyOrNull(nextTenderStatusPoll)) {
            x.setNextTenderStatusPoll(Long.valueOf(nextTenderStatusPoll));
        }
        String createStatus = XmlUtil.getElementValue(doc, "createStatus");
        if (!Text.isEmptyOrNull(createStatus)) {
            // Enum valueOf needs the exact constant name, so the text must match a Status constant
            // letter for letter, or IllegalArgumentException propagates to the caller.
            x.setStatus(Status.valueOf(createStatus));
        }
        String resultCode = XmlUtil.getElementValue(doc, "resultCode");
        if (!Text.isEmptyOrNull(resultCode)) {
            x.setResultCode(PosResultCode.valueOf(resultCode));
        }

        Log.i(tag, x.debug());
        return x;
    }

    @Override
    public String debug() {
        return super.debug();
    }

}
