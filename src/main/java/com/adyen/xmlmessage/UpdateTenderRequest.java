/*
 * Builds the SOAP envelope for an update-tender call from the request fields inherited from the
 * parent class and returns it as a string. getXmlMessage writes the Envelope, Body, updateTender
 * and request elements in a fixed order into a StringWriter through an XmlSerializer, adding each
 * optional element only when its value is set. It then logs a masked copy of the XML and the debug
 * text. debug simply defers to the parent.
 */
package com.adyen.xmlmessage;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class UpdateTenderRequest extends com.adyen.posregister.UpdateTenderRequest {
   private static final String tag = "adyen-lib-" + UpdateTenderRequest.class.getSimpleName();

   public UpdateTenderRequest() {
   }

   /**
    * Each call uses a fresh serializer and writer, so it can be called repeatedly on the same
    * request; it returns an empty string if any serializer step throws.
    */
   public String getXmlMessage() {
      String namespaceCommon = "http://common.services.adyen.com";
      String namespacePosRegister = "http://posregister.services.adyen.com";
      String namespaceSoap = "http://schemas.xmlsoap.org/soap/envelope/";
      String xml = "";
      XmlSerializer serializer = Xml.newSerializer();
      StringWriter writer = new StringWriter();

      try {
         serializer.setOutput(writer);
         // Writes the XML prolog with UTF-8 encoding and the standalone flag set; it must come
         // before any element is started.
         serializer.startDocument("UTF-8", true);
         serializer.startTag(namespaceSoap, "Envelope");
         // The xsd and xsi prefixes are written as plain attributes on Envelope rather than bound
         // through the serializer, so they appear literally in the output.
         serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
         serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
         serializer.startTag(namespaceSoap, "Body");
         serializer.startTag(namespacePosRegister, "updateTender");
         serializer.startTag(namespacePosRegister, "request");
         serializer.startTag(namespacePosRegister, "merchantAccount");
         // merchantAccount and terminalId are written unconditionally and ahead of every optional
         // field.
         serializer.text(this.getMerchantAccount());
         serializer.endTag(namespacePosRegister, "merchantAccount");
         serializer.startTag(namespacePosRegister, "terminalId");
         serializer.text(this.getTerminalId());
         serializer.endTag(namespacePosRegister, "terminalId");
         // A null reference skips the element entirely, while an empty string still produces an
         // empty tenderReference element.
         if(this.getTenderReference() != null) {
            serializer.startTag(namespacePosRegister, "tenderReference");
            serializer.text(this.getTenderReference());
            serializer.endTag(namespacePosRegister, "tenderReference");
         }

         if(this.getModifyState() != null) {
            serializer.startTag(namespacePosRegister, "modifyState");
            // Enum fields are sent as their constant name via name().
            serializer.text(this.getModifyState().name());
            serializer.endTag(namespacePosRegister, "modifyState");
         }

         if(this.getAttendantActionResultCode() != null) {
            serializer.startTag(namespacePosRegister, "attendantActionResultCode");
            serializer.text(this.getAttendantActionResultCode().name());
            serializer.endTag(namespacePosRegister, "attendantActionResultCode");
         }

         if(this.getCard() != null) {
            serializer.startTag(namespacePosRegister, "card");
            serializer.startTag(namespacePosRegister, "number");
            serializer.text(this.getCard().getNumber());
            serializer.endTag(namespacePosRegister, "number");
            serializer.startTag(namespacePosRegister, "expiryMonth");
            serializer.text(this.getCard().getExpiryMonth());
            serializer.endTag(namespacePosRegister, "expiryMonth");
            serializer.startTag(namespacePosRegister, "expiryYear");
            serializer.text(this.getCard().getExpiryYear());
            serializer.endTag(namespacePosRegister, "expiryYear");
            // Unlike the other optional fields, the holder name is omitted when empty as well as
            // when null.
            if(!Text.isEmptyOrNull(this.getCard().getHolderName())) {
               serializer.startTag(namespacePosRegister, "holderName");
               serializer.text(this.getCard().getHolderName());
               serializer.endTag(namespacePosRegister, "holderName");
            }

            serializer.endTag(namespacePosRegister, "card");
         }

         if(this.getAdjustAmount() != null) {
            serializer.startTag(namespacePosRegister, "adjustAmount");
            // The amount's currency and value use the common namespace, while their adjustAmount
            // wrapper stays in the posregister namespace.
            serializer.startTag(namespaceCommon, "currency");
            serializer.text(this.getAdjustAmount().getCurrency());
            serializer.endTag(namespaceCommon, "currency");
            serializer.startTag(namespaceCommon, "value");
            // Concatenating with "" turns the value into its text form, so 1250 becomes "1250".
            serializer.text("" + this.getAdjustAmount().getValue());
            serializer.endTag(namespaceCommon, "value");
            serializer.endTag(namespacePosRegister, "adjustAmount");
         }

         if(this.getAuthCode() != null) {
            serializer.startTag(namespacePosRegister, "authCode");
            serializer.text(this.getAuthCode());
            serializer.endTag(namespacePosRegister, "authCode");
         }

         // process is always emitted, as either "true" or "false".
         serializer.startTag(namespacePosRegister, "process");
         serializer.text(this.isProcess()?"true":"false");
         serializer.endTag(namespacePosRegister, "process");
         if(this.getAdditionalData() != null) {
            serializer.startTag(namespacePosRegister, "additionalData");

            // Each map entry becomes an entry element with key and value children in the empty
            // namespace, in the map's iteration order; an empty map yields an empty additionalData
            // element.
            for(Map.Entry<String, String> entry : this.getAdditionalData().entrySet()) {
               serializer.startTag("", "entry");
               serializer.startTag("", "key");
               serializer.text(entry.getKey());
               serializer.endTag("", "key");
               serializer.startTag("", "value");
               serializer.text(entry.getValue());
               serializer.endTag("", "value");
               serializer.endTag("", "entry");
            }

            serializer.endTag(namespacePosRegister, "additionalData");
         }

         // Closes the open elements in the reverse of the order they were opened.
         serializer.endTag(namespacePosRegister, "request");
         serializer.endTag(namespacePosRegister, "updateTender");
         serializer.endTag(namespaceSoap, "Body");
         serializer.endTag(namespaceSoap, "Envelope");
         serializer.endDocument();
         xml = writer.toString();
      } catch (Exception e) {
         LogDiagnose.e(tag, "", e, true);
      }

      // Only the logged copy is masked: the text inside number, expiryMonth and expiryYear
      // elements becomes ***, so <number>1234</number> becomes <number>***</number>. A closing tag
      // is followed directly by "<" and never matches. The returned string is left unmasked.
      XmlUtil.logPrettyXml(xml.replaceAll("((?:number|expiryMonth|expiryYear)>)[^<]+<", "$1***<"));
      Log.i(tag, this.debug());
      return xml;
   }

   @Override
   public String debug() {
      return super.debug();
   }
}
