/*
 * Wraps a Transaction with the card and receipt details of the same payment: the transaction type,
 * masked card number, entry mode and receipt. It follows the same pattern as Transaction, with a
 * private constructor fed by a chained builder. toJson nests the wrapped Transaction's fields
 * inside its own object.
 */
package com.adyen.library;

import com.adyen.posregister.Receipt;
import com.google.gson.Gson;

public class TransactionDetails {

    private Transaction transaction;
    private String transactionType;
    /**
     * Stored exactly as passed; no masking happens in this class.
     */
    private String maskedPan;
    private String posEntryMode;
    private Receipt receiptSet;

    /**
     * Copies the builder's values once, at build time. A null transaction is accepted and kept as
     * null.
     */
    private TransactionDetails(TransactionDetailsBuilder transactionDetailsBuilder) {
        this.transaction = transactionDetailsBuilder.getTransaction();
        this.transactionType = transactionDetailsBuilder.getTransactionType();
        this.maskedPan = transactionDetailsBuilder.getMaskedPan();
        this.posEntryMode = transactionDetailsBuilder.getPosEntryMode();
        this.receiptSet = transactionDetailsBuilder.getReceiptSet();
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public String getPosEntryMode() {
        return posEntryMode;
    }

    public Receipt getReceiptSet() {
        return receiptSet;
    }

    /**
     * Gson walks the whole object graph, so the Transaction and Receipt appear as nested JSON
     * objects. Null members are left out under default settings.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * All fields are optional and null until set. build may be called repeatedly, and each call
     * yields a new instance.
     */
    public static class TransactionDetailsBuilder {
        private Transaction transaction;
        private String transactionType;
        private String maskedPan;
        private String posEntryMode;
        private Receipt receiptSet;

        public TransactionDetails build() {
            return new TransactionDetails(this);
        }

        public TransactionDetailsBuilder transaction(Transaction transaction) {
            this.transaction = transaction;
            return this;
        }

        public TransactionDetailsBuilder transactionType(String transactionType) {
            this.transactionType = transactionType;
            return this;
        }

        public TransactionDetailsBuilder maskedPan(String maskedPan) {
            this.maskedPan = maskedPan;
            return this;
        }

        public TransactionDetailsBuilder posEntryMode(String posEntryMode) {
            this.posEntryMode = posEntryMode;
            return this;
        }

        public TransactionDetailsBuilder receiptSet(Receipt receiptSet) {
            this.receiptSet = receiptSet;
            return this;
        }

        /**
         * Read by the private TransactionDetails constructor during build.
         */
        public Transaction getTransaction() {
            return transaction;
        }

        public String getTransactionType() {
            return transactionType;
        }

        public String getMaskedPan() {
            return maskedPan;
        }

        public String getPosEntryMode() {
            return posEntryMode;
        }

        public Receipt getReceiptSet() {
            return receiptSet;
        }

    }
}
