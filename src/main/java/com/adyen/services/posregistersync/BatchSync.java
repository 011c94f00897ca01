/*
 * Carries one batch for synchronisation as a JAXB-mapped bean: a terminal id, a batch id and an
 * opaque byte payload, each marked as a required XML element; BatchSyncRequest holds a list of
 * these.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

public class BatchSync {

    @XmlElement(required=true)
    private String terminalId;

	@XmlElement(required=true)
    private String batchId;

	@XmlElement(required=true)
    private byte[] syncToProcessorData;

	/**
	 * No-argument constructor so JAXB can create the bean when unmarshalling; all fields start
	 * null.
	 */
	public BatchSync(){

	}

	public BatchSync(String terminalId,String batchId, byte[] syncToProcessorData){
		this.terminalId = terminalId;
		this.batchId = batchId;
		this.syncToProcessorData = syncToProcessorData;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchReference) {
		this.batchId = batchReference;
	}

	public byte[]  getSyncToProcessorData() {
		return syncToProcessorData;
	}

	public void setSyncToProcessorData(byte[] data) {
		this.syncToProcessorData = data;
	}
}
