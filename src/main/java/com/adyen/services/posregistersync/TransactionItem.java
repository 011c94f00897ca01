package com.adyen.services.posregistersync;

/**
 * One stored transaction of a terminal's batch, with the data the terminal gave for it.
 */
public class TransactionItem {

	private String terminalId;

	private String batchId;

	private String transactionId;

	/**
	 * Kept as given; getter and setter pass the same array.
	 */
	private byte[] transactionData;

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public byte[] getTransactionData() {
		return transactionData;
	}

	public void setTransactionData(byte[] transactionData) {
		this.transactionData = transactionData;
	}
}
