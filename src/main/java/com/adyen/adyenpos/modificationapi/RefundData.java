/*
 * A plain mutable holder for one refund: the amount to refund, several references and terminal
 * identifiers, plus a date, status, numeric id, technical-reversal flag and message. Every field
 * is set and read through its own getter and setter, with no checks or defaults beyond Java's.
 * toString joins most of the fields into a one-line summary.
 */
package com.adyen.adyenpos.modificationapi;

import com.adyen.services.common.Amount;

import java.util.Date;

public class RefundData {
	/**
	 * Amount to refund, held as the shared services Amount type; it stays null until
	 * setModificationAmount is called.
	 */
	private Amount modificationAmount;
	private String originalReference;
	private String reference;
	private String originatorsTransactionReference;
	private String srcId;
	private String tenderReference;
	private String terminalIdentification;
	private String uniqueTerminalId;

    private Date date;
	/**
	 * Holds one of the two Status values, or null when setStatus has never been called.
	 */
	private Status status;
	/**
	 * Primitive int, so an unset id reads as 0 rather than null.
	 */
	private int id;
    /**
     * Read through isTechnicalReversal() and written through setTechnicalReversal(), so neither
     * accessor name follows the field name with a get prefix.
     */
    private boolean isTechnicalReversal;
    private String refundMessage;

	/**
	 * Only two states exist, SUBMITTED and PENDING; code that needs any other state has to extend
	 * this enum.
	 */
	public enum Status {SUBMITTED, PENDING}

	public Amount getModificationAmount() {
		return modificationAmount;
	}
	public void setModificationAmount(Amount modificationAmount) {
		this.modificationAmount = modificationAmount;
	}
	public String getOriginalReference() {
		return originalReference;
	}
	public void setOriginalReference(String originalReference) {
		this.originalReference = originalReference;
	}
	public String getReference() {
		return reference;
	}
	public void setReference(String reference) {
		this.reference = reference;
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
	public String getUniqueTerminalId() {
		return uniqueTerminalId;
	}
	public void setUniqueTerminalId(String uniqueTerminalId) {
		this.uniqueTerminalId = uniqueTerminalId;
	}
    public Date getDate() {
        return date;
    }
    public void setDate(Date date) {
        this.date = date;
    }
    public Status getStatus() {
        return status;
    }
    public void setStatus(Status status) {
        this.status = status;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

	public boolean isTechnicalReversal() {
		return isTechnicalReversal;
	}

	public void setTechnicalReversal(boolean isTechnicalReversal) {
		this.isTechnicalReversal = isTechnicalReversal;
	}

	public String getRefundMessage() {
		return refundMessage;
	}

	public void setRefundMessage(String refundMessage) {
		this.refundMessage = refundMessage;
	}

	@Override
	public String toString() {
		// Null fields are appended as the text "null", and the int id as its decimal digits. The
		// flag isTechnicalReversal and refundMessage are not part of this summary, so they have to
		// be read through their own getters.
		StringBuffer refData = new StringBuffer();
		refData.append("RefundData [modificationAmount=");
		refData.append(modificationAmount);
		refData.append(", originalReference=");
		refData.append(originalReference);
		refData.append(", reference=");
		refData.append(reference);
		refData.append(", originatorsTransactionReference=");
		refData.append(originatorsTransactionReference);
		refData.append(", srcId=");
		refData.append(srcId);
		refData.append(", tenderReference=");
		refData.append(tenderReference);
		refData.append(", terminalIdentification=");
		refData.append(terminalIdentification);
		refData.append(", uniqueTerminalId=");
		refData.append(uniqueTerminalId);
		refData.append(", date=");
		refData.append(date);
		refData.append(", status=");
		refData.append(status);
		refData.append(", id=");
		refData.append(id);
		refData.append("]");
		return refData.toString();
	}
}
