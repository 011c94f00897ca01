/*
 * Collects what a caller sends to change an existing tender on a terminal. It holds merchant
 * account and terminal id (exposed through MerchantTerminalInfo), the tender reference, an
 * adjustment amount, a modify state, a process flag and an attendant action result. It also holds
 * card and recurring details, shopper details and extra key/value data. It is a mutable bean whose
 * fields stay null, or false for process, until set, and debug() prints only some of them.
 */
package com.adyen.posregister;

import com.adyen.services.common.Amount;
import com.adyen.services.payment.Card;
import com.adyen.services.payment.Recurring;

import java.util.Map;

public class UpdateTenderRequest implements MerchantTerminalInfo {
	private String merchantAccount;
	private String terminalId;
	private String tenderReference;
	/**
	 * debug() reads its currency and value only when it is non-null.
	 */
	private Amount adjustAmount;
	private ModifyStates modifyState;
	/**
	 * A primitive, so it reads false until set; both isProcess() and getProcess() return it.
	 */
	private boolean process;
	private AttendantActionResultCodes attendantActionResultCode;
	private Card   card;
	private String authCode;
	private Map<String, String> additionalData;
	private String reference;
	/**
	 * Reuses the transaction type enum nested in CreateTenderRequest rather than a type of its
	 * own.
	 */
	private CreateTenderRequest.TransactionTypes transactionType;
	private String shopperEmail;
	private String shopperReference;
	private Recurring recurring;


	
	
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
	 * @return the adjustAmount
	 */
	public Amount getAdjustAmount() {
		return adjustAmount;
	}


	/**
	 * @param adjustAmount the adjustAmount to set
	 */
	public void setAdjustAmount(Amount adjustAmount) {
		this.adjustAmount = adjustAmount;
	}


	/**
	 * @return the modifyState
	 */
	public ModifyStates getModifyState() {
		return modifyState;
	}


	/**
	 * @param modifyState the modifyState to set
	 */
	public void setModifyState(ModifyStates modifyState) {
		this.modifyState = modifyState;
	}


	/**
	 * @return the process
	 */
	public boolean isProcess() {
		return process;
	}


	/**
	 * @param process the process to set
	 */
	public void setProcess(boolean process) {
		this.process = process;
	}

	/**
	 * Returns the same field as isProcess(), so the two getters cannot disagree.
	 */
	public boolean getProcess() {
		return process;
	}


	public AttendantActionResultCodes getAttendantActionResultCode() {
		return attendantActionResultCode;
	}


	public void setAttendantActionResultCode(
			AttendantActionResultCodes attendantActionResultCode) {
		this.attendantActionResultCode = attendantActionResultCode;
	}


	public Card getCard() {
		return card;
	}


	public void setCard(Card card) {
		this.card = card;
	}


	public String getAuthCode() {
		return authCode;
	}


	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}


	/**
	 * @return the additionalData
	 */
	public Map<String, String> getAdditionalData() {
		return additionalData;
	}


	/**
	 * @param additionalData the additionalData to set
	 */
	public void setAdditionalData(Map<String, String> additionalData) {
		this.additionalData = additionalData;
	}


	public CreateTenderRequest.TransactionTypes getTransactionType() {
		return transactionType;
	}


	public void setTransactionType(CreateTenderRequest.TransactionTypes transactionType) {
		this.transactionType = transactionType;
	}


	/**
	 * @return the reference
	 */
	public String getReference() {
		return reference;
	}


	/**
	 * @param reference the reference to set
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}


	public String getShopperEmail() {
		return shopperEmail;
	}


	public void setShopperEmail(String shopperEmail) {
		this.shopperEmail = shopperEmail;
	}


	public String getShopperReference() {
		return shopperReference;
	}


	public void setShopperReference(String shopperReference) {
		this.shopperReference = shopperReference;
	}


	public Recurring getRecurring() {
		return recurring;
	}


	public void setRecurring(Recurring recurring) {
		this.recurring = recurring;
	}


	/**
	 * Prints merchant account, terminal id and tender reference unconditionally, then amount and
	 * additional data only when non-null, then attendant result, modify state and process. Card,
	 * auth code, reference, transaction type, shopper fields and recurring do not appear in the
	 * output.
	 */
	public String debug() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("\n\nUpdateTenderRequest\n");
		sb.append("-------------------\n");				
		sb.append("Merchant Account          : " + merchantAccount + "\n" );
		sb.append("TerminalId                : " + terminalId + "\n" );
		sb.append("Tender Reference          : " + tenderReference + "\n" );
		
		if (adjustAmount != null) {				
			// Currency and value are joined by a space: if getCurrency() returns "EUR" and
			// getValue() returns 1000, the line ends with "EUR 1000".
			sb.append("Amount                    : " + adjustAmount.getCurrency() + " " + adjustAmount.getValue() + "\n" );			
		}

		if(additionalData!=null) {
			// Each entry gets its own line in the map's iteration order. The key is labelled but
			// the value follows a comma unlabelled, so key "a" with value "b" prints key=a,b.
			for(Map.Entry<String, String> entry :  additionalData.entrySet()) {
				sb.append("Additional Data           : key="+entry.getKey()+","+entry.getValue()+ "\n" );
			}
		}

		sb.append("AttendantActionResultCode : " + attendantActionResultCode + "\n" );
		// The null check keeps name() from being called on an unset state. An unset state prints
		// as "null", the same text that concatenation gives an unset attendantActionResultCode
		// above.
		sb.append("Modify State              : " + (modifyState == null ? null : modifyState.name()) + "\n" );	
		sb.append("Process                   : " + process + "\n" );	
		return sb.toString();
	}



	
}
