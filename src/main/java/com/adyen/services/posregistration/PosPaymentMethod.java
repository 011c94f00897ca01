package com.adyen.services.posregistration;

/**
 * A payment method the merchant may take at the POS: its name (e.g. "visa") and the AID of its
 * card application.
 */
public class PosPaymentMethod {

	private String name;

	private String aid;

	public PosPaymentMethod(String name, String aid) {
		this.name = name;
		this.aid = aid;
	}

	public String getName() {
		return name;
	}
}
