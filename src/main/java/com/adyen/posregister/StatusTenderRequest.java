package com.adyen.posregister;

/**
 * Identifies one tender to ask about by its tender reference, together with the merchant account
 * and terminal required by MerchantTerminalInfo.
 */
public class StatusTenderRequest implements MerchantTerminalInfo {
	private String merchantAccount;
	private String terminalId;
	private String tenderReference;

	
	
	/**
	 * @return the merchantAccount
	 */
	@Override
	public String getMerchantAccount() {
		return merchantAccount;
	}


	/**
	 * @param merchantAccount the merchantAccount to set
	 */
	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}


	/**
	 * @return the terminalId
	 */
	@Override
	public String getTerminalId() {
		return terminalId;
	}


	/**
	 * @param terminalId the terminalId to set
	 */
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}


	/**
	 * @return the tenderReference
	 */
	public String getTenderReference() {
		return tenderReference;
	}


	/**
	 * @param tenderReference the tenderReference to set
	 */
	public void setTenderReference(String tenderReference) {
		this.tenderReference = tenderReference;
	}


	/**
	 * String concatenation prints "null" for any field left unset, so this never throws.
	 */
	public String debug() {
		String merchantAccountLine = "Merchant Account : " + merchantAccount +"\n";
		String terminalIdLine      = "TerminalId       : " + terminalId +"\n";
		String tenderReferenceLine = "Tender Reference : " + tenderReference +"\n"; 

		return  
				"\n\nStatusTenderRequest\n-------------------\n" + 
				merchantAccountLine + 
				terminalIdLine      + 
				tenderReferenceLine;				
	}

}
