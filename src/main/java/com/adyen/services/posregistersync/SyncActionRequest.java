/*
 * Describes a sync action request for one register: a required posRegisterId, an optional
 * terminalId, the SyncItem batches concerned, an includeGenericConfig flag held as a string, and,
 * tagged addedInVersion 3, a merchant account plus the generic config items already present.
 * toString gives a log line of all of these.
 */
package com.adyen.services.posregistersync;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

public class SyncActionRequest {
	
	@XmlElement(required=true)
	private String posRegisterId;
	
	@SoapVersion(addedInVersion = 2)
	private String terminalId;
	
	private List<SyncItem> content;
	
	/**
	 * Kept as a String rather than a boolean, so callers compare its text; nothing in this class
	 * parses it.
	 */
	private String includeGenericConfig;
	
 	@SoapVersion(addedInVersion = 3)
 	private String merchantAccount;
	
	@SoapVersion(addedInVersion = 3)
	private List<ExistingGenericConfigItem> existingConfigItems;

	public String getPosRegisterId() {
		return posRegisterId;
	}

	public void setPosRegisterId(String posRegisterReference) {
		this.posRegisterId = posRegisterReference;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(final String terminalId) {
		this.terminalId = terminalId;
	}

	public List<SyncItem> getContent() {
		return content;
	}

	public void setContent(List<SyncItem> content) {
		this.content = content;
	}

	public String getIncludeGenericConfig() {
		return includeGenericConfig;
	}

	public void setIncludeGenericConfig(final String includeGenericConfig) {
		this.includeGenericConfig = includeGenericConfig;
	}

	public String getMerchantAccount() {
		return merchantAccount;
	}

	public void setMerchantAccount(final String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	public List<ExistingGenericConfigItem> getExistingConfigItems() {
		return existingConfigItems;
	}

	public void setExistingConfigItems(final List<ExistingGenericConfigItem> existingConfigItem) {
		this.existingConfigItems = existingConfigItem;
	}

	/**
	 * Lists each existing config item by brandModel and version, then each SyncItem by terminal
	 * id, batch id and partial flag; null lists add only their labels, and the closing bracket is
	 * added only when content is non-null.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("merchantAccount:" + merchantAccount + ",");
		sb.append("posRegisterId:" + posRegisterId + ",");
		sb.append("temrinalId:" + terminalId);
	    sb.append("includeGenericConfig:" + includeGenericConfig);
	    sb.append("existingConfigItems:" );
	    if(existingConfigItems!=null){
	         for(ExistingGenericConfigItem egci:existingConfigItems){
    	        sb.append("item:[");
    	        sb.append("brandModel:" + egci.getBrandModel());
    	        sb.append(",version:" + egci.getVersion());
    	        sb.append("] ");
	         }
	    }
		sb.append(",syncItems:");
		if(content!=null){
		for(SyncItem si:content){
			sb.append("item:[");
			sb.append("terminalId:" + si.getTerminalId());
			sb.append(",batchId:" + si.getBatchId());
    		sb.append(",partial:" + si.getPartial());
			sb.append("] ");
		} 
		sb.append("]");
		}
		return sb.toString();
	}
}
