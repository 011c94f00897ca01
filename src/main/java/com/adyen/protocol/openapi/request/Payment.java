package com.adyen.protocol.openapi.request;

import com.adyen.protocol.openapi.common.Transaction;

import java.util.List;

/**
 * Open API payment: the payment tool and the transactions paid with it.
 */
public class Payment {

	private PaymentTool paymentTool;
	private List<Transaction> transactions;

	public PaymentTool getPaymentTool() {
		return paymentTool;
	}

	public List<Transaction> getTransactions() {
		return transactions;
	}
}
