package com.adyen.services.payment;

import com.adyen.services.common.Amount;
import com.adyen.services.common.TransactionConstraint;
import com.adyen.util.Text;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines a merchant's ability to use a certain payment method. 
 * 
 * Additionally this holds merchant specific values for the payment method, which can be configured
 * through adim. These configurations include: 
 * - applicable currency
 * - transaction value constraints
 * - applicable shopper interactions
 */
public abstract class MerchantMethod {
	
	/**
	 * getClass() here yields the runtime class, so subclasses log under their own name.
	 */
	protected Log log = LogFactory.getLog(getClass());
	
	private String merchantCode;
	
	private String paymentMethod;
		
	private String applicableCurrency;
		
	private List<TransactionConstraint> txValueConstraints;
	
	private List<String> applicableShopperInteractions;
	
	public MerchantMethod() {
		super();
	}
	
	public MerchantMethod(String merchantCode, String paymentMethod, String applicableCurrency, List<TransactionConstraint> constraints, List<String> applicableShopperInteractions) {
		this.merchantCode = merchantCode;
		this.paymentMethod = paymentMethod;
		this.applicableCurrency = applicableCurrency;
		this.txValueConstraints = constraints;
		this.applicableShopperInteractions = applicableShopperInteractions;
	}
	
	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	/**
	 * Gets the transaction value constraints of the merchant's payment method.
	 */
	public List<TransactionConstraint> getTxValueConstraints() {
		return txValueConstraints;
	}

	public void setTxValueConstraints(List<TransactionConstraint> txValueConstraints) {
		this.txValueConstraints = txValueConstraints;
	}

	public String getApplicableCurrency() {
		return applicableCurrency;
	}

	public void setApplicableCurrency(String applicableCurrency) {
		this.applicableCurrency = applicableCurrency;
	}	

	/**
	 * Checks if the merchant payment method complies with the current
	 * transaction to determine if it is applicable for the 
	 * transaction.
	 * 
	 * A null amount, or an amount without currency or with a zero value, is always applicable.
	 * If a shopper interaction is given it must be one of the applicable shopper interactions.
	 * If an applicable currency is set it must match the currency of the transaction amount.
	 * 
	 * A minimum or maximum allowed amount of a constraint is only checked if its currency
	 * matches the transaction amount's currency.
	 * A constraint with a country code only applies to transactions with this country.
	 * A constraint without a country code applies when no country specific constraint matched.
	 */
	public boolean isApplicableForTx(String countryCode, Amount amount, String shopperInteraction) {
		
		log.debug("Checking if applicable countryCode=" + countryCode + ", amount=" + amount + " ,shopperInteraction="
						+ shopperInteraction);
		// We can't verify against these constraints if the amount is null, so let it pass.
		if (amount == null || Text.isEmptyOrNull(amount.getCurrency()) || amount.getValue() == 0) {
			// This returns before every other check, so such amounts also skip the shopper
			// interaction and currency restrictions.
			return true;
		}

		// check if the shopper interaction is applicable
		if (!Text.isEmptyOrNull(shopperInteraction) && !applicableShopperInteractions.contains(shopperInteraction)) {
			return false;
		}

		// check if a currency is defined and its the same as in the tx
		if (!Text.isEmptyOrNull(applicableCurrency) && !applicableCurrency.equals(amount.getCurrency())) {
			log.debug("Currency (" + amount.getCurrency() + ") not supported, pmm not applicable");
			return false;
		}
		
		log.debug("Checking value txValues: " + txValueConstraints);
		// Country-specific constraints take precedence. Once one matches the country, the global
		// constraint is ignored, even if it would reject.
		boolean foundCountrySpecific = false;
		// If several constraints have no country code, the last one in the list is used.
		TransactionConstraint globalValue = null;
		if(txValueConstraints != null && txValueConstraints.size() != 0){
			
			for(TransactionConstraint c : txValueConstraints){
				
				log.debug(countryCode + " txValueConstraints: " + c);
				if(Text.isEmptyOrNull(c.getCountryCode())){
					//1. get the tx value constraints by country code or global otherwise
					globalValue = c;
				}else if(c.getCountryCode().equals(countryCode)){
					// Every constraint for the country must pass, and the first failing one
					// rejects.
					foundCountrySpecific = true;
					//2. if txValue applies then check if the txAmount is in the allowed range
					if(!isAmountValid(c, amount, countryCode)){
						return false;
					}
				}
			}
			// Example: with a global minimum of 10 and an NL minimum of 5 in the same currency, a
			// value of 7 passes for NL but is rejected for DE.
			if(!foundCountrySpecific && globalValue != null){
				return isAmountValid(globalValue, amount, countryCode);
			}
		}
		
		// Also reached when no constraints are set, or when neither a country-specific nor a
		// global constraint exists for the country.
		return true;
	}


	/**
	 * Both bounds are inclusive: with a minimum of 100, a value of 100 passes and 99 fails. A
	 * bound in another currency is skipped, and only the values are compared.
	 */
	private boolean isAmountValid(TransactionConstraint txValue, Amount amount, String countryCode){
		
		log.debug("Applies for country: " + txValue.getCountryCode());
		Amount minAllowedAmount = txValue.getMinAllowedAmount();
		//value applies to tx
		if (minAllowedAmount != null && minAllowedAmount.getCurrency().equals(amount.getCurrency()) &&
			minAllowedAmount.getValue() > amount.getValue()) {
			
			if(log.isDebugEnabled()) log.debug("Constraint applies: " + txValue + " for merchant: " + merchantCode + 
					" pmm: " + paymentMethod + " country: " + countryCode + " amount:" + amount);
			return false;
		}
		Amount maxAllowedAmount = txValue.getMaxAllowedAmount();
		if (maxAllowedAmount != null && maxAllowedAmount.getCurrency().equals(amount.getCurrency()) &&
			maxAllowedAmount.getValue() < amount.getValue()) {
			if(log.isDebugEnabled()) log.debug("Constraint applies: " + txValue + " for merchant: " + merchantCode + 
					" pmm: " + paymentMethod + " country: " + countryCode + " amount:" + amount);
			return false;
		}
		
	    return true;
	}
	
	
	@Override
	public String toString() {
		String result = "MerchantMethod (" + merchantCode + " - "+ paymentMethod + ") for currencies (";
		result += applicableCurrency;
		result += ") with constraints : " + txValueConstraints;
		return result;
	}
	
	@Override
	public int hashCode() {
		// Covers the same fields as equals; keep the two in step. The log field is excluded.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((applicableCurrency == null) ? 0 : applicableCurrency
						.hashCode());
		result = prime * result
				+ ((merchantCode == null) ? 0 : merchantCode.hashCode());
		result = prime * result
				+ ((paymentMethod == null) ? 0 : paymentMethod.hashCode());
		result = prime
				* result
				+ ((txValueConstraints == null) ? 0 : txValueConstraints
						.hashCode());
		
		
		
		result = prime * result
				+ ((applicableShopperInteractions == null) ? 0 : applicableShopperInteractions
						.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance is never equal to one of another class.
		if (getClass() != obj.getClass())
			return false;
		MerchantMethod other = (MerchantMethod) obj;
		if (applicableCurrency == null) {
			if (other.applicableCurrency != null)
				return false;
		} else if (!applicableCurrency.equals(other.applicableCurrency))
			return false;
		if (merchantCode == null) {
			if (other.merchantCode != null)
				return false;
		} else if (!merchantCode.equals(other.merchantCode))
			return false;
		if (paymentMethod == null) {
			if (other.paymentMethod != null)
				return false;
		} else if (!paymentMethod.equals(other.paymentMethod))
			return false;
		if (txValueConstraints == null) {
			if (other.txValueConstraints != null)
				return false;
		} else if (!txValueConstraints.equals(other.txValueConstraints))
			return false;
		
		if (applicableShopperInteractions == null) {
			if (other.applicableShopperInteractions != null)
				return false;
		} else if (!applicableShopperInteractions.equals(other.applicableShopperInteractions))
			return false;

		return true;
	}

	public List<String> getApplicableShopperInteractions() {
		return applicableShopperInteractions;
	}

	public void setApplicableShopperInteractions(List<String> applicableShopperInteractions) {
		this.applicableShopperInteractions = applicableShopperInteractions;
	}
	
}
