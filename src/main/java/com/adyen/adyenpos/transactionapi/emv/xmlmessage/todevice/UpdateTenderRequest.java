/*
 * Builds the SOAP request text for an updateTender call from the fields this object inherits.
 * getXmlMessage streams the envelope through an Android XmlSerializer into a StringWriter.
 * Required elements are written unconditionally, and optional ones only when their getters return
 * non-null. It then logs and returns the text. Any exception from the serializer or a getter is
 * logged and leaves the result as an empty string, so callers must treat an empty return as a
 * failed build.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * This class is an override of the sdk class. It adds functionality to get the xmlmessage string from the object.
 */
public class UpdateTenderRequest extends com.adyen.posregister.UpdateTenderRequest {
	/**
	 * Log tag built from the simple class name, giving adyen-lib-UpdateTenderRequest.
	 */
	private final static String tag = "adyen-lib-" + UpdateTenderRequest.class.getSimpleName();

	/**
	 * Returns the serialized request, or an empty string if any step threw. Element order inside
	 * request follows the order of the calls below, so moving a block changes the document sent.
	 */
	public String getXmlMessage() {
		String namespaceSoap = "http://schemas.xmlsoap.org/soap/envelope/";
		String namespaceNs1 = "http://posregister.services.adyen.com";
		String namespaceNs2 = "http://common.services.adyen.com";
		// Assigned only after endDocument succeeds, so it stays empty on any failure.
		String message = "";

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Writes a prolog declaring UTF-8 encoding and standalone as true.
			serializer.startDocument("UTF-8", true);

			serializer.startTag(namespaceSoap, "Envelope");
			// The xsd and xsi namespace declarations are written by hand as ordinary attributes
			// with no namespace.
			serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			serializer.startTag(namespaceSoap, "Body");
			// updateTender and its children use the first service namespace, while Envelope and
			// Body use the SOAP namespace.
			serializer.startTag(namespaceNs1, "updateTender");
			serializer.startTag(namespaceNs1, "request");

			serializer.startTag(namespaceNs1, "merchantAccount");
			// merchantAccount and terminalId are written with no null check, unlike the optional
			// fields that follow.
			serializer.text(getMerchantAccount());
			serializer.endTag(namespaceNs1, "merchantAccount");

			serializer.startTag(namespaceNs1, "terminalId");
			serializer.text(getTerminalId());
			serializer.endTag(namespaceNs1, "terminalId");

			if(this.getTenderReference()!=null) {
				serializer.startTag(namespaceNs1, "tenderReference");
				serializer.text(getTenderReference());
				serializer.endTag(namespaceNs1, "tenderReference");
			}

			if(getModifyState()!=null) {
				serializer.startTag(namespaceNs1, "modifyState");
				// Enum fields are written by constant name, so the element text is exactly the
				// name() of the value.
				serializer.text(getModifyState().name());
				serializer.endTag(namespaceNs1, "modifyState");
			}

			if(getAttendantActionResultCode()!=null) {
				serializer.startTag(namespaceNs1, "attendantActionResultCode");
				serializer.text(getAttendantActionResultCode().name());
				serializer.endTag(namespaceNs1, "attendantActionResultCode");
			}

			// Number and expiry fields are written whenever a card is present. holderName is
			// dropped when it is empty as well as when it is null.
			if(getCard()!=null) {
				serializer.startTag(namespaceNs1, "card");

				serializer.startTag(namespaceNs1, "number");
				serializer.text(getCard().getNumber());
				serializer.endTag(namespaceNs1, "number");

				serializer.startTag(namespaceNs1, "expiryMonth");
				serializer.text(getCard().getExpiryMonth());
				serializer.endTag(namespaceNs1, "expiryMonth");

				serializer.startTag(namespaceNs1, "expiryYear");
				serializer.text(getCard().getExpiryYear());
				serializer.endTag(namespaceNs1, "expiryYear");

				if(!Text.isEmptyOrNull(getCard().getHolderName())) {
					serializer.startTag(namespaceNs1, "holderName");
					serializer.text(getCard().getHolderName());
					serializer.endTag(namespaceNs1, "holderName");
				}

				serializer.endTag(namespaceNs1, "card");
			}

			if(getAdjustAmount()!=null) {
				serializer.startTag(namespaceNs1, "adjustAmount");

				// The amount's children use the second, common namespace, while the adjustAmount
				// wrapper stays in the first.
				serializer.startTag(namespaceNs2, "currency");
				serializer.text(getAdjustAmount().getCurrency());
				serializer.endTag(namespaceNs2, "currency");

				serializer.startTag(namespaceNs2, "value");
				// String concatenation turns whatever getValue returns into its text form.
				serializer.text("" + getAdjustAmount().getValue());
				serializer.endTag(namespaceNs2, "value");

				serializer.endTag(namespaceNs1, "adjustAmount");
			}

			if(this.getAuthCode()!=null) {
				serializer.startTag(namespaceNs1, "authCode");
				serializer.text(getAuthCode());
				serializer.endTag(namespaceNs1, "authCode");
			}

			serializer.startTag(namespaceNs1, "process");
			// process is always written, as the literal true or false.
			serializer.text(isProcess()?"true":"false");
			serializer.endTag(namespaceNs1, "process");

			if(this.getAdditionalData()!=null) {
				serializer.startTag(namespaceNs1, "additionalData");
				// Each map entry becomes an entry element with key and value children carrying no
				// namespace. They follow the map's iteration order, and an empty map gives an
				// empty additionalData element.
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

				serializer.endTag(namespaceNs1, "additionalData");
			}


			serializer.endTag(namespaceNs1, "request");
			serializer.endTag(namespaceNs1, "updateTender");
			serializer.endTag(namespaceSoap, "Body");
			serializer.endTag(namespaceSoap, "Envelope");

			serializer.endDocument();
			message = writer.toString();
		} catch(Exception e) {
			// Logged and swallowed. The card check, the pretty log and the debug log below still
			// run.
			LogDiagnose.e(tag, "", e, true);
		}

		// Runs even after a failure, in which case the logged message is empty, unless the request carries card details.
		if(getCard()==null) {
			XmlUtil.logPrettyXml(message);
		}
		// The debug summary is logged on every call, whether the build succeeded or not.
		Log.i(tag, this.debug());
		return message;
	}

	@Override
	public String debug() {
		// Delegates unchanged to the superclass implementation.
		return super.debug();
	}
}
