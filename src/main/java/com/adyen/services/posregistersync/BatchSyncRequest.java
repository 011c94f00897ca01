/*
 * Groups the batches sent for one register id: a required posRegisterId and a list of BatchSync
 * entries, with a toString meant for log output.
 */
package com.adyen.services.posregistersync;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class BatchSyncRequest {

	@XmlElement(required=true)
	private String posRegisterId;

	private List<BatchSync> batchSyncList;

	public String getPosRegisterId() {
		return posRegisterId;
	}

	public void setPosRegisterId(String posRegisterReference) {
		this.posRegisterId = posRegisterReference;
	}

	public List<BatchSync> getBatchSyncList() {
		return batchSyncList;
	}

	public void setBatchSyncList(List<BatchSync> batchSyncList) {
		this.batchSyncList = batchSyncList;
	}

	/**
	 * Builds a log line that prints each batch's terminal and batch ids but only the payload size
	 * in bytes, or null, never its contents; a null list leaves only the label.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("posRegisterId:" + posRegisterId + ",");
		sb.append(",batchSyncList:");
		if(batchSyncList!=null){
		for(BatchSync bs:batchSyncList){
			sb.append("item:[");
			sb.append("terminalId:" + bs.getTerminalId());
			sb.append(",batchId:" + bs.getBatchId());
			sb.append(",syncToProcessorData:" + (bs.getSyncToProcessorData()!=null?bs.getSyncToProcessorData().length+" bytes":"null"));
			sb.append("] ");
		}
		}
		return sb.toString();
	}
}
