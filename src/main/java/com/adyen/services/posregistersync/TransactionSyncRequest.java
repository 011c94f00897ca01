/*
 * Groups TransactionItem entries under a required posRegisterId, and toString turns them into a
 * log line.
 */
package com.adyen.services.posregistersync;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class TransactionSyncRequest {

	@XmlElement(required=true)
	private String posRegisterId;

	private List<TransactionItem> transactionList;

	public String getPosRegisterId() {
		return posRegisterId;
	}

	public void setPosRegisterId(String posRegisterReference) {
		this.posRegisterId = posRegisterReference;
	}

	public List<TransactionItem> getTransactionList() {
		return transactionList;
	}

	public void setTransactionList(List<TransactionItem> transactionList) {
		this.transactionList = transactionList;
	}

	/**
	 * Each item shows its terminal, batch and transaction ids, and its transaction data only as a
	 * byte count under the label syncToProcessorData, or null; a null list leaves only the label,
	 * and the closing bracket is added only for a non-null list.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("posRegisterId:" + posRegisterId + ",");
		sb.append(",transactionList:");
		if(transactionList!=null){
		for(TransactionItem ti:transactionList){
			sb.append("item:[");
			sb.append("terminalId:" + ti.getTerminalId());
			sb.append(",batchId:" + ti.getBatchId());
			sb.append(",transactionId:" + ti.getTransactionId());
			sb.append(",syncToProcessorData:" + (ti.getTransactionData()!=null?ti.getTransactionData().length+" bytes":"null"));
			sb.append("] ");
		}
		sb.append("]");
		}
		return sb.toString();
	}
}
