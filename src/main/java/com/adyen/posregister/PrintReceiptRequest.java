/*
 * Carries a print job for one terminal: the merchant account and terminal id exposed through
 * MerchantTerminalInfo, plus optional merchant and cardholder receipts. debug nests each present
 * receipt's own debug text under a heading.
 */
package com.adyen.posregister;

public class PrintReceiptRequest  implements MerchantTerminalInfo
{
	/** Adyen unique merchant account. */
	private String merchantAccount;
	/** The terminal id. */
	private String terminalId;
	private Receipt merchantReceipt;
	private Receipt cardHolderReceipt;
	
	@Override
	public String getMerchantAccount() {
		return merchantAccount;
	}
	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}
	
	public Receipt getMerchantReceipt() {
		return merchantReceipt;
	}
	public void setMerchantReceipt(Receipt mechantReceipt) {
		this.merchantReceipt = mechantReceipt;
	}
	
	public Receipt getCardHolderReceipt() {
		return cardHolderReceipt;
	}
	public void setCardHolderReceipt(Receipt cardHolderReceipt) {
		this.cardHolderReceipt = cardHolderReceipt;
	}
	
	@Override
	public String getTerminalId() {
		return terminalId;
	}
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
	
	/**
	 * Each receipt section is added only when that receipt is set, so a request with neither
	 * prints just the account and terminal lines. The merchant block gets an extra leading blank
	 * line.
	 */
	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nPrintReceiptRequest\n");
		sb.append("--------------------\n");
		sb.append("Merchant Account : "+ merchantAccount+"\n");
		sb.append("TerminalId       : "+ terminalId+"\n");
		if(merchantReceipt !=null)
			sb.append("\nMerchant Receipt: "+ merchantReceipt.debug()+"\n");
		if(cardHolderReceipt != null)
			sb.append("Cardholder Receipt: "+ cardHolderReceipt.debug()+"\n");
		return sb.toString();
	}
	
}
