package com.adyen.services.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A holder for one installment offer. The constructor and setters store values as given, without
 * checks.
 */
public class InstallmentConfiguration {

	/**
	 * The configuration key to be used when creating a recurring contract for this
	 * installment configuration
	 */
	private String installmentConfigurationKey;

	/**
	 * The total number of installments the shopper will be charged
	 */
	private int numberOfInstallments;

	/**
	 * The initial upfront amount the customer will pay, and the amount they will be
	 * charged each installment
	 */
	private Amount installmentAmount;

	/**
	 * The translated text which should be displayed to shopper to describe this
	 * installment configuration
	 */
	private String description;


	/**
	 * The total amount inclusive of interest paid for the total number of
	 * installments.
	 */
	private Amount baseCost;

	/**
	 * The amount due for the individual installment.
	 */
	private Amount installmentCost;

	/**
	 * The interest rate for this configuration. Eg: a 5.32% interest rate is
	 * expressed as the number 5.32.
	 */
	private Double interestRate;

	/**
	 * The type of installment configuration.
	 */
	private String type;


	/**
	 * Creates an empty installment configuration.
	 */
	public InstallmentConfiguration() {

	}

	/**
	 * Creates an installment configuration.
	 * 
	 * @param installmentConfigurationKey Used when creating a recurring contract
	 * @param numberOfInstallments       Total number of times the shopper will be
	 *                                    charged.
	 * @param installmentAmount           Amount due upfront and in each installment.
	 * @param description                 Text to display to the customer.
	 * @param baseCost                    Total amount of all installments.
	 * @param installmentCost             Amount due in each installment.
	 * @param interestRate                The interest rate.
	 * @param type                        Configuration type.
	 */
	public InstallmentConfiguration(String installmentConfigurationKey, int numberOfInstallments,
			Amount installmentAmount, String description, Amount baseCost, Amount installmentCost, Double interestRate,
			String type) {
		this.installmentConfigurationKey = installmentConfigurationKey;
		this.numberOfInstallments = numberOfInstallments;
		this.installmentAmount = installmentAmount;
		this.description = description;
		this.baseCost = baseCost;
		this.installmentCost = installmentCost;
		this.interestRate = interestRate;
		this.type = type;
	}

	/**
	 * Builds a nested map for the whole configuration. installmentAmount, baseCost and
	 * installmentCost must all be non-null, or getValue() throws NullPointerException.
	 * interestRate and the string fields may be null and are stored as null.
	 */
	public Map<String,Object> toMap(){
		// This is a HashMap, so key order in the map and in toString() is not fixed.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("installmentConfigurationKey", installmentConfigurationKey);
		// The int is autoboxed to Integer in the map.
		map.put("numberOfInstallments", numberOfInstallments);
		map.put("description", description);

		Map<String, Object> installmentAmountMap = new HashMap<String,Object>();
		// Each amount is flattened to its minor-unit value plus currency code, not formatted text.
		// For example, EUR 1.10 is stored as value 110.
		installmentAmountMap.put("value", installmentAmount.getValue());
		installmentAmountMap.put("currency", installmentAmount.getCurrency());

		map.put("installmentAmount", installmentAmountMap);

		Map<String, Object> baseCostMap = new HashMap<String,Object>();
		baseCostMap.put("value", baseCost.getValue());
		baseCostMap.put("currency", baseCost.getCurrency());
		map.put("baseCost", baseCostMap);

		Map<String, Object> installmentCostMap = new HashMap<String,Object>();
		installmentCostMap.put("value", installmentCost.getValue());
		installmentCostMap.put("currency", installmentCost.getCurrency());
		map.put("installmentCost", installmentCostMap);

		map.put("interestRate", interestRate);
		map.put("type", type);
		
		
		return map;
	}

	@Override
	public String toString() {
		// This builds the full map on each call, so the same non-null requirements on the three
		// amounts apply.
		return toMap().toString();
	}

	/**
	 * @return The number of installments for this configuration.
	 */
	public int getNumberOfInstallments() {
		return numberOfInstallments;
	}

	/**
	 * @param numberOfInstallments The number of times the shopper will be charged.
	 */
	public void setNumberOfInstallments(int numberOfInstallments) {
		this.numberOfInstallments = numberOfInstallments;
	}

	/**
	 * @return Amount charged in each installment.
	 */
	public Amount getInstallmentCost() {
		return installmentCost;
	}

	/**
	 * @param installmentCost Amount charged in each installment.
	 */
	public void setInstallmentCost(Amount installmentCost) {
		this.installmentCost = installmentCost;
	}

	/**
	 * @return The total amount for all installments.
	 */
	public Amount getBaseCost() {
		return baseCost;
	}

	/**
	 * @param baseCost The total amount for all installments.
	 */
	public void setBaseCost(Amount baseCost) {
		this.baseCost = baseCost;
	}

	/**
	 * @return The description of this installment configuration.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description The description of this installment configuration.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return The interest rate, as a full number. (eg. 5.35% interest is expressed
	 *         here as 5.35)
	 */
	public Double getInterestRate() {
		// Null when the configuration was created empty or with a null interest rate.
		return interestRate;
	}

	/**
	 * @param interestRate The interest rate, as a full number (eg. 5.35% as 5.35)
	 */
	public void setInterestRate(double interestRate) {
		// The primitive is boxed, so after this call interestRate is never null.
		this.interestRate = interestRate;
	}

	/**
	 * @return The key by which the configuration can be identified
	 */
	public String getInstallmentConfigurationKey() {
		return installmentConfigurationKey;
	}

	/**
	 * @param installmentConfigurationKey The key by which the configuration can be
	 *                                    identified
	 */
	public void setInstallmentConfigurationKey(String installmentConfigurationKey) {
		this.installmentConfigurationKey = installmentConfigurationKey;
	}

	/**
	 * @return The upfront installment amount, and each installment amount.
	 */
	public Amount getInstallmentAmount() {
		return installmentAmount;
	}

	/**
	 * @param installmentAmount The upfront installment amount, and each installment
	 *                          amount.
	 */
	public void setInstallmentAmount(Amount installmentAmount) {
		this.installmentAmount = installmentAmount;
	}

	/**
	 * @return The configuration type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type The configuration type.
	 */
	public void setType(String type) {
		this.type = type;
	}

}
