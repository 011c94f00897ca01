package com.adyen.services.payment;

/**
 * The PSP's POS modification service. RunSoapRequest.exchange looks an operation up here by its
 * method name (the name of the request's body element) and sends nothing when the name is absent,
 * so every operation the app sends must be declared, under exactly that name.
 */
public interface PosService {

	/**
	 * Refunds a POS payment, now or once it can be refunded.
	 */
	ModificationResult scheduleRefund(PosCancelOrRefundModificationRequest modificationRequest);

	/**
	 * Cancels a POS payment, or refunds it if it is already captured (technical reversal).
	 */
	ModificationResult cancelOrRefund(PosCancelOrRefundModificationRequest modificationRequest);
}
