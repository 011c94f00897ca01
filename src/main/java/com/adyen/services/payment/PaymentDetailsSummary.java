package com.adyen.services.payment;

import com.adyen.util.NameValuePair;

import java.util.List;

/**
 * Payment details that can list themselves as name/value lines for display.
 */
public interface PaymentDetailsSummary {

	List<NameValuePair> createSummary();
}
