/*
 * Holds the result of a tender status query: the tender's state, its tender and request
 * references, optional merchant and cardholder receipts, extra key/value data, a refusal reason,
 * an authorisation code, a result code and a poll delay in seconds. It is a plain mutable bean
 * with no checks, and every field stays null or 0 until its setter runs. debug() turns the fields
 * into a labelled text block. It prints the references and state even when they are null, but
 * skips the receipts, auth code, additional data, refusal reason and result code when they are
 * null.
 */
package com.adyen.posregister;

import java.util.Map;

public class StatusTenderResponse {
	private TenderStates    state;
	private String          tenderReference;
	private String          requestReference;
	private Receipt 	    merchantReceipt;
	private Receipt 	    cardHolderReceipt;
	/**
	 * Its accessors are marked deprecated, and debug() does not print it, unlike additionalData.
	 */
	private Map<String,String> additionalDataFromTerminal;
	private Map<String,String> additionalData;
	/**
	 * Held as a long count of seconds; it is 0 when never set, and debug() prints it whatever its
	 * value.
	 */
	private long nextTenderStatusPollSeconds;
	private String refusalReason;
	private String authCode;
	private PosResultCode resultCode;
	

	
	/**
	 * 
	 * @return the tender states
	 */
	public TenderStates getState() {
		return state;
	}
	
	
	public void setState(TenderStates state) {
		this.state = state;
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


	public long getNextTenderStatusPollSeconds() {
		return nextTenderStatusPollSeconds;
	}

	public void setNextTenderStatusPollSeconds(long nextTenderStatusPollSeconds) {
		this.nextTenderStatusPollSeconds = nextTenderStatusPollSeconds;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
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
	 * @return the requestReference
	 */
	public String getRequestReference() {
		return requestReference;
	}



	/**
	 * @param requestReference the requestReference to set
	 */
	public void setRequestReference(String requestReference) {
		this.requestReference = requestReference;
	}



	/**
	 * @return the additionalDataFromTerminal
	 */
	@Deprecated
	public Map<String, String> getAdditionalDataFromTerminal() {
		return additionalDataFromTerminal;
	}



	/**
	 * @param additionalDataFromTerminal the additionalDataFromTerminal to set
	 */
	@Deprecated
	public void setAdditionalDataFromTerminal(
			Map<String, String> additionalDataFromTerminal) {
		this.additionalDataFromTerminal = additionalDataFromTerminal;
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
		// Keeps the caller's map, not a copy, so later changes to that map show up in
		// getAdditionalData() and debug().
		this.additionalData = additionalData;
	}



	public PosResultCode getResultCode() {
		return resultCode;
	}



	public void setResultCode(PosResultCode resultCode) {
		this.resultCode = resultCode;
	}



	/**
	 * Builds the text in a fixed order: header, the two references and state (printed as "null"
	 * when unset), then each optional part only when it is non-null, and the poll seconds last.
	 * For example, with authCode "123" and no receipts, the output has an Authorisation Code line
	 * and no receipt lines.
	 */
	public String debug() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nStatusTenderResponse\n");
		sb.append("--------------------\n");		
		sb.append("Tender Reference               : " + tenderReference + "\n");
		sb.append("Request Reference              : " + requestReference + "\n");
		sb.append("State                          : " + state + "\n");
		if(authCode != null) {
			sb.append("Authorisation Code             : " + authCode + "\n");	
		}

		// Each receipt renders itself through its own debug(), and the merchant receipt is set off
		// by a blank line before it.
		if(merchantReceipt!=null) {
			sb.append("\nMerchant Receipt: "+merchantReceipt.debug()+"\n");
		}
		
		if(cardHolderReceipt!=null) {
			sb.append("Cardholder Receipt: "+cardHolderReceipt.debug()+"\n");
		}

		if(additionalData!=null) {
			sb.append("Additional data                :\n");
			// Entries come out in the map's own iteration order, each indented under the heading
			// as key=value; an empty map prints only the heading.
			for(Map.Entry<String, String> me :  additionalData.entrySet()) {
				sb.append("                                 " + me.getKey() + "=" + me.getValue() + "\n");
			}
		}
		if(refusalReason != null) {
			sb.append("Refusal reason                 : "+refusalReason+"\n");	
		}
		if(resultCode!=null) {
			// name() gives the enum constant's declared name, whatever toString() returns.
			sb.append("Result code                    : "+resultCode.name()+"\n");
		}
		// A primitive, so it is never skipped; an unset value prints as 0.
		sb.append("Next Tender Status Poll Seconds: " + nextTenderStatusPollSeconds + "\n");
		return sb.toString();
	}
	
	public String getRefusalReason() {
		return refusalReason;
	}
	public void setRefusalReason(String refusalReason) {
		this.refusalReason = refusalReason;
	}
}
