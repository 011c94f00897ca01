package com.adyen.entities.accounting;

/**
 * Accounting side of a payment. Only its shopper interaction kinds are used here.
 */
public class Payment {

	/**
	 * How the shopper took part in the payment. Compared by name().
	 */
	public enum ShopperInteraction {
		Ecommerce
	}
}
