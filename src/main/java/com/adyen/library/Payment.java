package com.adyen.library;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.services.common.Amount;

import java.util.Date;
import java.util.List;

/**
 * A stored payment as shown in the payment list and detail screens. status holds a TenderStates
 * name, processingState a ProcessingState name and transactionType a TransactionTypes name; the
 * description is the merchant reference. refunds is null for payments that cannot be refunded
 * (only goods and services payments get a list).
 */
public class Payment {

    private String terminalId;
    private String tid;
    private String transactionType;
    private String description;
    private String tenderReference;
    private String pspReference;
    private Amount amount;
    private String status;
    private String processingState;
    private List<RefundData> refunds;
    private Date datetime;
    private String paymentMethod;
    private String cardType;
    private String authorisationCode;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
    }

    public String getPspReference() {
        return pspReference;
    }

    public void setPspReference(String pspReference) {
        this.pspReference = pspReference;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    /**
     * The amount still open for refunds: the payment amount less every refund in the list, pending
     * or submitted, in minor units. 0 without an amount; a refund without an amount counts as 0.
     */
    public long getAmountBalance() {
        long balance = amount != null ? amount.getValue() : 0L;
        if (refunds != null) {
            for (RefundData refund : refunds) {
                if (refund != null && refund.getModificationAmount() != null) {
                    balance -= refund.getModificationAmount().getValue();
                }
            }
        }
        return balance;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProcessingState() {
        return processingState;
    }

    public void setProcessingState(String processingState) {
        this.processingState = processingState;
    }

    /**
     * The list is kept by reference, so refunds added to it afterwards count in the balance.
     */
    public List<RefundData> getRefunds() {
        return refunds;
    }

    public void setRefunds(List<RefundData> refunds) {
        this.refunds = refunds;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * Entered by the cashier for a referral; not stored in the database.
     */
    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public void setAuthorisationCode(String authorisationCode) {
        this.authorisationCode = authorisationCode;
    }
}
