package com.adyen.services.common;

/**
 * Allowed amount range of a payment method, for one country or, with no country code, for all.
 * Either bound may be null (no bound).
 */
public class TransactionConstraint implements Comparable<TransactionConstraint> {

	private String countryCode;
	private Amount minAllowedAmount;
	private Amount maxAllowedAmount;

	public String getCountryCode() {
		return countryCode;
	}

	public Amount getMinAllowedAmount() {
		return minAllowedAmount;
	}

	public Amount getMaxAllowedAmount() {
		return maxAllowedAmount;
	}

	/**
	 * Orders by country code, then minimum, then maximum; a null part sorts first.
	 */
	@Override
	public int compareTo(TransactionConstraint o) {
		int cmp = compare(countryCode, o.countryCode);
		if (cmp == 0) {
			cmp = compare(minAllowedAmount, o.minAllowedAmount);
		}
		if (cmp == 0) {
			cmp = compare(maxAllowedAmount, o.maxAllowedAmount);
		}
		return cmp;
	}

	private static <T extends Comparable<? super T>> int compare(T a, T b) {
		if (a == null) {
			return (b == null) ? 0 : -1;
		}
		return (b == null) ? 1 : a.compareTo(b);
	}

	@Override
	public String toString() {
		return "TransactionConstraint[countryCode=" + countryCode + ",minAllowedAmount=" + minAllowedAmount + ",maxAllowedAmount="
				+ maxAllowedAmount + "]";
	}
}
