/*
 * Turns an update-tender response XML string into an UpdateTenderResponse by parsing it once and
 * copying tenderReference, requestReference, nextTenderStatusPollSeconds and resultCode into a new
 * instance, then logs its debug text.
 */
package com.adyen.xmlmessage;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.posregister.UpdateResultCodes;

import org.w3c.dom.Document;

public class UpdateTenderResponse extends com.adyen.posregister.UpdateTenderResponse {
   private static final String tag = "adyen-lib-" + UpdateTenderResponse.class.getSimpleName();

   public UpdateTenderResponse() {
   }

   public static UpdateTenderResponse parseXml(String xml) {
      UpdateTenderResponse updateTenderResponse = new UpdateTenderResponse();
      Document document = (Document) XmlUtil.parseXml(xml);
      updateTenderResponse.setTenderReference(XmlUtil.getElementValue(document, "tenderReference"));
      updateTenderResponse.setRequestReference(XmlUtil.getElementValue(document, "requestReference"));

      try {
         String nextTenderStatusPollSeconds = XmlUtil.getElementValue(document, "nextTenderStatusPollSeconds");
         // Missing or empty text leaves the poll interval unset. "30" becomes 30L, and non-numeric
         // text is logged and skipped.
         if(nextTenderStatusPollSeconds != null && !"".equals(nextTenderStatusPollSeconds)) {
            updateTenderResponse.setNextTenderStatusPollSeconds(Long.valueOf(nextTenderStatusPollSeconds));
         }
      } catch (NumberFormatException nfe) {
         Log.i(tag, "could not get nexttenderstatuspollseconds", nfe);
      }

      String resultCode = XmlUtil.getElementValue(document, "resultCode");
      if(resultCode != null && !"".equals(resultCode)) {
         // The text must exactly match an UpdateResultCodes constant name for valueOf to succeed.
         updateTenderResponse.setResultCode(UpdateResultCodes.valueOf(resultCode));
      }

      Log.i(tag, updateTenderResponse.debug());
      return updateTenderResponse;
   }

   @Override
   public String debug() {
      return super.debug();
   }
}
