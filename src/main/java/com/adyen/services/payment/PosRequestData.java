/*
 * Plain holder for eight text fields, each with a getter and a setter that return or store the
 * value exactly as given, with no parsing, checking or default, so every field stays null until
 * set.
 */
package com.adyen.services.payment;

/**
 * POS data of the payment a cancel or refund is about, as the terminal reported it. All values
 * are text; amountAuthorised is the authorised amount in minor units.
 */
public class PosRequestData {

	/**
	 * Kept as text, so a caller must convert it to do arithmetic; in a currency with two decimals,
	 * "1250" stands for 12.50.
	 */
	private String amountAuthorised;
	private String originatorsTransactionReference;
	private String srcId;
	private String tenderReference;
	private String terminalIdentification;
	private String transactionType;
	private String trxRefNum;
	private String uniqueTerminalId;

	public String getAmountAuthorised() {
		return amountAuthorised;
	}

	public void setAmountAuthorised(String amountAuthorised) {
		this.amountAuthorised = amountAuthorised;
	}

	public String getOriginatorsTransactionReference() {
		return originatorsTransactionReference;
	}

	public void setOriginatorsTransactionReference(String originatorsTransactionReference) {
		this.originatorsTransactionReference = originatorsTransactionReference;
	}

	public String getSrcId() {
		return srcId;
	}

	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}

	public String getTenderReference() {
		return tenderReference;
	}

	public void setTenderReference(String tenderReference) {
		this.tenderReference = tenderReference;
	}

	public String getTerminalIdentification() {
		return terminalIdentification;
	}

	public void setTerminalIdentification(String terminalIdentification) {
		this.terminalIdentification = terminalIdentification;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getTrxRefNum() {
		return trxRefNum;
	}

	public void setTrxRefNum(String trxRefNum) {
		this.trxRefNum = trxRefNum;
	}

	public String getUniqueTerminalId() {
		return uniqueTerminalId;
	}

	public void setUniqueTerminalId(String uniqueTerminalId) {
		this.uniqueTerminalId = uniqueTerminalId;
	}
}
