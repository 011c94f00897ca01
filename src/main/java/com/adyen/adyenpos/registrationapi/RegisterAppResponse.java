/*
 * Builds a RegisterAppResponse from a registerApp SOAP reply. It reads the status, the supported
 * currency and associated merchant lists, the payment methods with name and AID, and the token,
 * then logs a summary. A null or empty input skips all parsing and returns a response with nothing
 * set. debug formats the parsed fields for the log.
 */
package com.adyen.adyenpos.registrationapi;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistration.PosPaymentMethod;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisterAppResponse extends com.adyen.services.posregistration.RegisterAppResponse {

	private static final String tag = "adyen-lib-" + RegisterAppResponse.class.getSimpleName();
	/**
	 * Public and not set by parseXml here, so it keeps whatever a caller assigns, or null.
	 */
	public String soaperror;

	public static RegisterAppResponse parseXml(String xml) {

		RegisterAppResponse response = new RegisterAppResponse();

		// Null or empty XML skips the parse, so status, lists and token all stay unset.
		if (!Text.isEmptyOrNull(xml)) {

			Document document = (Document) XmlUtil.parseXml(xml);

			// registerAppStatus
			String registerAppStatus = XmlUtil.getElementValue(document, "registerAppStatus");
			if (!Text.isEmptyOrNull(registerAppStatus)) {
				// valueOf needs the text to match an enum constant name exactly, for example a
				// text equal to a constant's name; any other text throws IllegalArgumentException,
				// which is not caught here.
				response.setRegisterAppStatus(RegisterAppStatus.valueOf(registerAppStatus));
			}

			// supportedCurrencies
			Node supportedCurrenciesNode = XmlUtil.getNode(document, "supportedCurrencies");
			if (supportedCurrenciesNode != null) {

				List<String> currencies = new ArrayList<String>();

				// Every child node's text content is added whatever the node's type, so the list
				// has one entry per child node.
				NodeList currencyList = supportedCurrenciesNode.getChildNodes();

				if ((currencyList != null) && (currencyList.getLength() != 0)) {

					for (int i = 0; i < currencyList.getLength(); i++) {

						Node theNode = currencyList.item(i);
						String currency = theNode.getTextContent();
						currencies.add(currency);
					}
				}

				// Set even when the element has no children, so a present but empty element gives
				// an empty list instead of null.
				response.setSupportedCurrencies(currencies);
			}
			
			// associatedMerchants
			Node associatedMerchantsNode = XmlUtil.getNode(document,"associatedMerchants");
			if (associatedMerchantsNode!=null) {
				
				List<String> merchants = new ArrayList<String>();
				
				NodeList merchantList = associatedMerchantsNode.getChildNodes();
				
				if ((merchantList != null) && (merchantList.getLength()!=0)) {
					for (int i = 0; i < merchantList.getLength(); i++) {
						
						Node theNode = merchantList.item(i);
						String merchant = theNode.getTextContent();
						merchants.add(merchant);
					}
				}
				
				// As with the currencies, a present associatedMerchants element always yields a
				// list, possibly empty.
				response.setAssociatedMerchants(merchants);
			}

			// supportedPaymentMethods
			Node supportedPaymentMethodsNode = XmlUtil.getNode(document, "supportedPaymentMethods");
			if (supportedPaymentMethodsNode != null) {

				List<PosPaymentMethod> paymentMethods = new ArrayList<PosPaymentMethod>();

				NodeList paymentMethodList = supportedPaymentMethodsNode.getChildNodes();

				if ((paymentMethodList != null) && (paymentMethodList.getLength() != 0)) {

					for (int i = 0; i < paymentMethodList.getLength(); i++) {

						Node theNode = paymentMethodList.item(i);

						// Each child of supportedPaymentMethods is searched for its own name and
						// AID elements, and both values go unchanged into the PosPaymentMethod
						// constructor.
						String name = XmlUtil.getElementValue(theNode, "name");
						String aid = XmlUtil.getElementValue(theNode, "AID");

						PosPaymentMethod paymentMethod = new PosPaymentMethod(name, aid);

						paymentMethods.add(paymentMethod);
					}
				}

				response.setSupportedPaymentMethods(paymentMethods);
			}
			
			// token
			String token = XmlUtil.getElementValue(document, "token");
			// Set whether or not a token element exists, using whatever getElementValue returns
			// for it.
			response.setToken(token);
			
			// The summary is logged only when some XML was parsed.
			Log.i(tag, response.debug());
		}
		
		return response;
		}
	
	/**
	 * Builds a multi-line text in this order: status, associated merchants, currencies, payment
	 * method names, then error code and message. Lists that are null are skipped, while null
	 * scalar values print as "null".
	 */
	public String debug() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n\nRegisterAppResponse\n");
		builder.append("--------------------\n");
		builder.append("Result Code               : " + getRegisterAppStatus() + "\n");
		builder.append("Supported Currencies      :\n");
		if (getAssociatedMerchants() != null) {
			for (String current : getAssociatedMerchants() ) {
				builder.append("  associatedAccount        : ").append(current).append("\n");
			}
		}
		builder.append("Supported Currencies      :\n");
		if (getSupportedCurrencies() != null) {
			for (String current : getSupportedCurrencies() ) {
				builder.append("  currency          : ").append(current).append("\n");
			}
		}
		builder.append("Supported Payment Methods : \n");
		if (getSupportedPaymentMethods() != null) {
			for (PosPaymentMethod current : getSupportedPaymentMethods() ) {
				builder.append("  method          : ").append(current.getName()).append("\n");
			}
		}
		builder.append("Error Code                : " + getErrorCode() + "\n");
		builder.append("Error Message             : " + getErrorMessage() + "\n");
		return builder.toString();
	}
	
}
