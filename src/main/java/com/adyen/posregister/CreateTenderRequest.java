package com.adyen.posregister;

import com.adyen.services.common.Amount;
import com.adyen.services.payment.Recurring;

import java.util.List;
import java.util.Map;

/**
 * Holds the fields of a create-tender request. getMerchantAccount and getTerminalId implement
 * MerchantTerminalInfo, so their signatures must stay as they are.
 */
public class CreateTenderRequest implements MerchantTerminalInfo{

	/** Adyen unique merchant account. */
	private String merchantAccount;
	
	/** The terminal id. */
	private String terminalId;
	
	/** The reference. */
	private String reference;
	
	/** The shopper reference. */
	private String shopperReference;
	
	/** The transaction type. */
	private TransactionTypes transactionType;
	
	/** The amount. */
	private Amount amount;
	
	/** The gratuity amount. */
	private Amount gratuityAmount;
	
	/** The order reference. */
	private String orderReference;
	
	/** The shopper email. */
	private String shopperEmail;
	
	/** The recurring. */
	private Recurring recurring;
	
	/** The options. */
	private List<TenderOptions> options;
	
	/**
	 * Free-form key/value pairs. Null is allowed and then adds no lines to debug.
	 */
	private Map<String,String> additionalData;
	
	/**
	 * Printed last by debug. A null store prints as "null".
	 */
	private String store;
	
	
	/**
	 * Gets the order reference.
	 *
	 * @return the order reference
	 */
	public String getOrderReference() {
		return orderReference;
	}

	/**
	 * Sets the order reference.
	 *
	 * @param orderReference the new order reference
	 */
	public void setOrderReference(String orderReference) {
		this.orderReference = orderReference;
	}

	@Override
	public String getMerchantAccount() {
		return merchantAccount;
	}

	/**
	 * Sets the merchant account.
	 *
	 * @param merchantAccountId the new merchant account
	 */
	public void setMerchantAccount(String merchantAccountId) {
		this.merchantAccount = merchantAccountId;
	}

	/**
	 * Gets the amount.
	 *
	 * @return the amount
	 */
	public Amount getAmount() {
		return amount;
	}

	/**
	 * Sets the amount.
	 *
	 * @param amount the new amount
	 */
	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	/**
	 * Gets the gratuity amount.
	 *
	 * @return the gratuity amount
	 */
	public Amount getGratuityAmount() {
		return gratuityAmount;
	}

	/**
	 * Sets the gratuity amount.
	 *
	 * @param gratuityAmount the new gratuity amount
	 */
	public void setGratuityAmount(Amount gratuityAmount) {
		this.gratuityAmount = gratuityAmount;
	}


	/**
	 * Gets the reference.
	 *
	 * @return the reference
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * Sets the reference.
	 *
	 * @param reference the new reference
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}

	@Override
	public String getTerminalId() {
		return terminalId;
	}

	/**
	 * Sets the terminal id.
	 *
	 * @param terminalId the new terminal id
	 */
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * Gets the transaction type.
	 *
	 * @return the transaction type
	 */
	public TransactionTypes getTransactionType() {
		return transactionType;
	}

	/**
	 * Sets the transaction type.
	 *
	 * @param transactionType the new transaction type
	 */
	public void setTransactionType(TransactionTypes transactionType) {
		this.transactionType = transactionType;
	}

	/**
	 * Gets the shopper email.
	 *
	 * @return the shopper email
	 */
	public String getShopperEmail() {
		return shopperEmail;
	}

	/**
	 * Sets the shopper email.
	 *
	 * @param shopperEmail the new shopper email
	 */
	public void setShopperEmail(String shopperEmail) {
		this.shopperEmail = shopperEmail;
	}

	/**
	 * Gets the shopper reference.
	 *
	 * @return the shopper reference
	 */
	public String getShopperReference() {
		return shopperReference;
	}

	/**
	 * Sets the shopper reference.
	 *
	 * @param shopperReference the new shopper reference
	 */
	public void setShopperReference(String shopperReference) {
		this.shopperReference = shopperReference;
	}

	/**
	 * Gets the recurring.
	 *
	 * @return the recurring
	 */
	public Recurring getRecurring() {
		return recurring;
	}

	/**
	 * Sets the recurring.
	 *
	 * @param recurring the new recurring
	 */
	public void setRecurring(Recurring recurring) {
		this.recurring = recurring;
	}

	/**
	 * Gets the options.
	 *
	 * @return the options
	 */
	public List<TenderOptions> getOptions() {
		return options;
	}

	/**
	 * Sets the options.
	 *
	 * @param options the new options
	 */
	public void setOptions(List<TenderOptions> options) {
		this.options = options;
	}
	/**
	 * Returns the stored map itself, not a copy, so changes made by a caller show up here.
	 */
	public Map<String, String> getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(Map<String, String> additionalData) {
		this.additionalData = additionalData;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	/**
	 * Builds a multi-line dump for logging, and any field may be null. Null strings and enums
	 * print as "null", null amounts print "not available", and null options or additionalData add
	 * no lines.
	 */
	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nCreateTenderRequest\n");
		sb.append("-------------------\n");
		sb.append("Merchant Account : "+ merchantAccount+"\n");
		sb.append("TerminalId       : "+ terminalId+"\n");
		sb.append("Reference        : "+ reference+"\n");
		sb.append("Shopper Reference: "+ shopperReference+"\n");
		sb.append("Transaction Type : "+ transactionType+"\n");
		// Currency and value are read from the Amount, so this null check is what keeps debug from
		// throwing. A set amount prints as currency, a space, then value.
		if(amount != null)
			sb.append("Amount           : "+ amount.getCurrency()+ " " + amount.getValue()+"\n");
		else
			sb.append("Amount           : not available\n");
		if(gratuityAmount != null)
			sb.append("Gratuity Amount  : "+ gratuityAmount.getCurrency()+ " " + gratuityAmount.getValue()+"\n");
		else
			sb.append("Gratuity Amount  : not available\n");
		sb.append("Shopper Email    : "+ shopperEmail+"\n");
		sb.append("Recurring        : "+ recurring+"\n");
		// Prints one line per option in list order. An empty list prints the same as null.
		if(options != null)
			for(TenderOptions to:options)
				sb.append("Option           : "+ to + "\n");
		// Lines follow the map's own iteration order.
		if(additionalData != null)
			for(Map.Entry<String, String> entry:additionalData.entrySet())
				sb.append("additional data  : "+ entry.getKey()+"="+entry.getValue()+"\n");
		sb.append("Store    : "+ store+"\n");
		return sb.toString();
	}

	/**
	 * Kind of tender requested. It is stored as given, with no check against amount or gratuity.
	 */
	public enum TransactionTypes {
		GOODS_SERVICES,
		GOODS_SERVICES_WITH_CASHBACK,
		CASH,
		REFUND
	}
}
