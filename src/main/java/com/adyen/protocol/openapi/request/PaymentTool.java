package com.adyen.protocol.openapi.request;

import java.util.List;

/**
 * Payment tool of an open API payment: the card and its snap-ins (e.g. the CVV).
 */
public class PaymentTool {

	private CardDetail cardDetail;
	private List<DocumentSnapIn> snapIns;

	public CardDetail getCardDetail() {
		return cardDetail;
	}

	public List<DocumentSnapIn> getSnapIns() {
		return snapIns;
	}
}
