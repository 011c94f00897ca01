/*
 * Turns an OpenAPI envelope into one PaymentRequest per transaction in the payment. The card is
 * built once from the card detail, with the CVC taken from the snap-ins, and that same Card
 * instance is set on every request. Each transaction's decimal amount string becomes an Amount
 * whose exponent is the number of digits after the dot.
 */
package com.adyen.services.payment;

import com.adyen.protocol.openapi.Envelope;
import com.adyen.protocol.openapi.common.NameValue;
import com.adyen.protocol.openapi.common.Transaction;
import com.adyen.protocol.openapi.request.CardDetail;
import com.adyen.protocol.openapi.request.DocumentSnapIn;
import com.adyen.protocol.openapi.request.PaymentTool;
import com.adyen.services.common.Amount;

import java.util.LinkedList;
import java.util.List;

public class OpenApiConverter {

	public List<PaymentRequest> convertFromOpenApiRequest(Envelope request) {
		CardDetail cardDetail = request.getBody().getProcessRequest().getPaymentRequest().getPayment().getPaymentTool().getCardDetail();
		Card c = new Card();
		c.setNumber(cardDetail.getCardNumber());
		c.setExpiryYear(cardDetail.getExpiryYear());
		c.setExpiryMonth(cardDetail.getExpiryMonth());
		c.setHolderName(cardDetail.getCardHolderName());
		c.setCvc(getCvc(request.getBody().getProcessRequest().getPaymentRequest().getPayment().getPaymentTool()));
		
		List<PaymentRequest> result = new LinkedList<PaymentRequest>();
		for (Transaction tx : request.getBody().getProcessRequest().getPaymentRequest().getPayment().getTransactions()) {
			String amount = tx.getAmount();
			String currencyCode = tx.getCurrencyCode();
			
			// the number of fraction digits becomes the exponent of the amount
			int exponent = 0;
			long value = 0;
			int fractIdx = amount.indexOf('.');
			if (fractIdx==-1) {
				value = Long.parseLong(amount);
			} else {
				// For example, "12.50" has fractIdx 2 and length 5, so exponent is 5-3=2 and value
				// parses "1250" as 1250. Input without a dot, such as "12", gives exponent 0 and
				// value 12.
				exponent = amount.length()-(fractIdx+1);
				value = Long.parseLong(amount.substring(0,fractIdx) + amount.substring(fractIdx+1));
			}
			Amount a = new Amount(value,exponent,currencyCode);
			// An invalid amount aborts the whole conversion, so requests already built for earlier
			// transactions are not returned.
			if(!a.valid())
				throw new IllegalArgumentException("Amount not valid");
			PaymentRequest pr = new PaymentRequest();
			pr.setMerchantAccount(tx.getMerchant().getName());
			pr.setCard(c);
			pr.setReference(tx.getIdentifiers().getExternalId());
			pr.setAmount(a);
			result.add(pr);
		}
		return result;
	}

	/**
	 * Returns the value of the first "CVVValue" item found in a "CVV" snap-in, or null when there
	 * are no snap-ins or no match. Every item of a CVV snap-in is cast to NameValue.
	 */
	private String getCvc(PaymentTool tool) {
		List<DocumentSnapIn> snapIns = tool.getSnapIns();
		if (snapIns == null || snapIns.isEmpty()) {
			return null;
		}
		for (DocumentSnapIn snapIn : snapIns) {
			if ("CVV".equals(snapIn.getName())) {
				for (Object item : snapIn.getItems()) {
					NameValue nv = (NameValue) item;
					if ("CVVValue".equals(nv.getName())) {
						return nv.getValue();
					}
				}
			}
		}
		return null;
	}
	
}
