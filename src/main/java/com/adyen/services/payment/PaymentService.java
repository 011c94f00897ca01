package com.adyen.services.payment;

/**
 * The PSP's payment service. RunSoapRequest.exchange looks an operation up here by its method name
 * and sends nothing when the name is absent, so every operation the app sends must be declared,
 * under exactly that name.
 */
public interface PaymentService {

	/**
	 * Authorises a payment that was referred, with the authorisation code obtained by phone.
	 */
	ModificationResult authoriseReferral(ModificationRequest modificationRequest);
}
