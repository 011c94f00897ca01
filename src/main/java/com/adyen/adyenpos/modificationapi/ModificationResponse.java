/*
 * Turns a modification reply XML string into a ModificationResult subclass by extracting the
 * pspReference and response element values. It also carries an error string that is set
 * separately.
 */
package com.adyen.adyenpos.modificationapi;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.ModificationResult;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class ModificationResponse extends ModificationResult {

    private static final String tag = "adyen-lib-" + ModificationResponse.class.getSimpleName();

    private String error;

    /**
     * Returns null for null or empty input. Otherwise it returns a new instance in which
     * pspReference and response are set only when the element value found is non-empty, so a
     * missing element leaves that field unset by this method. The debug summary is logged after
     * parsing.
     */
    public static ModificationResponse parseXml(String xml) {
        ModificationResponse modificationResponse = null;
        if (!Text.isEmptyOrNull(xml)) {
            modificationResponse = new ModificationResponse();
            Document doc = (Document) XmlUtil.parseXml(xml);
            String pspReference = XmlUtil.getElementValue(doc, "pspReference");
            if (!Text.isEmptyOrNull(pspReference)) {
                modificationResponse.setPspReference(pspReference);
            }
            String response = XmlUtil.getElementValue(doc, "response");
            if (!Text.isEmptyOrNull(response)) {
                modificationResponse.setResponse(response);
            }
            Log.i(tag, modificationResponse.debug());
        }
        return modificationResponse;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String debug(){
        String s = "Psp reference          : " + getPspReference() + "\n";
        s += "response               : " + getResponse() + "\n";
        // The header is prepended after the field lines are built, so it still appears first in
        // the output.
        s = "\n\nModificationResponse\n--------------------\n" + s; 
        return s;
    }
}
